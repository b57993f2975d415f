/*
 * Holds seven Compose colors, each with a default, and maps them one-to-one onto a Material 3
 * light color scheme through toColorScheme. Scheme roles not passed keep lightColorScheme's own
 * defaults. The Int getters return five of these colors as packed ARGB ints.
 */
package com.dorrotro.mobile_sdk.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Default Dorrotro color palette, convertible to a Material 3 light ColorScheme.
 */
internal data class DorrotroPalette(val primary: Color = Color(0xFF6750A4), val onPrimary: Color = Color.White, val secondary: Color = Color(0xFFD0BCFF), val background: Color = Color.White, val onBackground: Color = Color.Black, val surface: Color = Color.White, val onSurface: Color = Color.Black) {
    /**
     * Returns a light M3 ColorScheme built from this palette.
     */
    fun toColorScheme(): ColorScheme {
        return lightColorScheme(primary = primary, onPrimary = onPrimary, secondary = secondary, background = background, onBackground = onBackground, surface = surface, onSurface = onSurface)
    }

    /**
     * toArgb packs the color into one 32-bit ARGB Int, so the default primary 0xFF6750A4 comes
     * back as a negative Int because its alpha byte is FF.
     */
    fun primaryInt(): Int {
        return primary.toArgb()
    }

    fun onPrimaryInt(): Int {
        return onPrimary.toArgb()
    }

    fun secondaryInt(): Int {
        return secondary.toArgb()
    }

    fun backgroundInt(): Int {
        return background.toArgb()
    }

    fun onBackgroundInt(): Int {
        return onBackground.toArgb()
    }
}
