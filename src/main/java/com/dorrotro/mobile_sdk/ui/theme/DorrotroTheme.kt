package com.dorrotro.mobile_sdk.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import com.dorrotro.mobile_sdk.data.model.Palette
import com.dorrotro.mobile_sdk.util.DorrotroLogger

/**
 * CompositionLocal for accessing Dorrotro palette tokens in composables.
 */
internal val LocalDorrotroPalette: ProvidableCompositionLocal<DorrotroPalette> = staticCompositionLocalOf { DorrotroPalette() }

// Default colors (fallbacks)
private val DefaultPrimaryLight = Color(0xFF6750A4)
/**
 * The light and dark sets are paired by role; background and surface share one value in each theme
 * because the palette also feeds both from the same field.
 */
private val DefaultOnPrimaryLight = Color(0xFFFFFFFF)
private val DefaultBackgroundLight = Color(0xFFFEF7FF)
private val DefaultOnBackgroundLight = Color(0xFF1D1B20)
private val DefaultSurfaceLight = Color(0xFFFEF7FF)
private val DefaultOnSurfaceLight = Color(0xFF1D1B20)
private val DefaultTertiaryLight = Color(0xFF7D5260)

private val DefaultPrimaryDark = Color(0xFFD0BCFF)
private val DefaultOnPrimaryDark = Color(0xFF381E72)
private val DefaultBackgroundDark = Color(0xFF1D1B20)
private val DefaultOnBackgroundDark = Color(0xFFE6E1E5)
private val DefaultSurfaceDark = Color(0xFF1D1B20)
private val DefaultOnSurfaceDark = Color(0xFFE6E1E5)
private val DefaultTertiaryDark = Color(0xFFEFB8C8)

// Base light color scheme with defaults - can be overridden by the palette
private val BaseLightColorScheme = lightColorScheme(
    primary = DefaultPrimaryLight,
    onPrimary = DefaultOnPrimaryLight,
    tertiary = DefaultTertiaryLight,
    background = DefaultBackgroundLight,
    onBackground = DefaultOnBackgroundLight,
    surface = DefaultSurfaceLight,
    onSurface = DefaultOnSurfaceLight
)

/**
 * Only these seven roles are set explicitly; every other role, including primaryContainer,
 * secondary and outline used as fallbacks below, takes the Material3 dark defaults.
 */
private val BaseDarkColorScheme = darkColorScheme(
    primary = DefaultPrimaryDark,
    onPrimary = DefaultOnPrimaryDark,
    tertiary = DefaultTertiaryDark,
    background = DefaultBackgroundDark,
    onBackground = DefaultOnBackgroundDark,
    surface = DefaultSurfaceDark,
    onSurface = DefaultOnSurfaceDark
)

/**
 * Parse a hex color string to Color.
 * @param colorString Hex color string like "#139042C0" or "#139042"
 * @param fallback Fallback color if parsing fails
 */
private fun parseColor(colorString: String?, fallback: Color): Color {
    // Null or empty means the palette leaves this role unset, so the base scheme's color is kept
    // silently without logging.
    if (colorString.isNullOrEmpty()) return fallback
    
    return try {
        // Surrounding whitespace is tolerated, but a missing leading '#' is treated as malformed
        // rather than assumed.
        val cleaned = colorString.trim()
        if (!cleaned.startsWith("#")) {
            DorrotroLogger.w("Color string doesn't start with #: $colorString")
            return fallback
        }
        
        val hex = cleaned.substring(1) // Remove #
        when (hex.length) {
            // A 6-digit value gets an opaque alpha prefix, so "#139042" becomes "#FF139042";
            // without it parseColor would read the six digits as RGB anyway, but the explicit
            // prefix keeps both branches in one ARGB form.
            6 -> Color(android.graphics.Color.parseColor("#FF$hex")) // RGB -> ARGB with full opacity
            // Eight digits are read as AARRGGBB, so the first byte is alpha, not the last:
            // "#139042C0" has alpha 0x13.
            8 -> Color(android.graphics.Color.parseColor("#$hex")) // ARGB (already includes alpha)
            else -> {
                DorrotroLogger.w("Invalid hex color format: $colorString")
                fallback
            }
        }
    } catch (e: Exception) {
        // android.graphics.Color.parseColor throws IllegalArgumentException on non-hex digits of a
        // valid length; any such failure is logged and the fallback returned rather than
        // propagating into composition.
        DorrotroLogger.e("Failed to parse color string: $colorString", e)
        fallback
    }
}

/**
 * Creates an Dorrotro Material3 ColorScheme from a Palette.
 * Maps palette colors to Material3 color roles.
 * 
 * @param palette The Palette model
 * @param darkTheme Whether to use dark theme
 * @return ColorScheme with colors from the palette
 */
fun createColorSchemeFromPalette(palette: Palette, darkTheme: Boolean): ColorScheme {
    // Palette fields override individual roles; any role the palette omits or gets wrong keeps the
    // light or dark default, so the result is always a complete scheme.
    val baseScheme = if (darkTheme) BaseDarkColorScheme else BaseLightColorScheme
    
    // Map palette colors to ColorScheme
    // Using the most applicable palette fields for each Material3 role
    return baseScheme.copy(
        // Primary actions/buttons
        primary = parseColor(palette.buttonBackgroundColor, baseScheme.primary),
        onPrimary = parseColor(palette.buttonForegroundColor, baseScheme.onPrimary),
        
        // Toggle controls (enabled/selected color states)
        primaryContainer = parseColor(palette.toggleOnBackgroundColor, baseScheme.primaryContainer),
        onPrimaryContainer = parseColor(palette.toggleButtonOnColor, baseScheme.onPrimaryContainer),
        
        // Secondary actions (deny button)
        secondary = parseColor(palette.buttonDenyBackgroundColor, baseScheme.secondary),
        onSecondary = parseColor(palette.buttonDenyForegroundColor, baseScheme.onSecondary),
        
        // Accent/links
        tertiary = parseColor(palette.linkColor, baseScheme.tertiary),
        
        // Background (dialogs)
        background = parseColor(palette.dialogBackgroundColor, baseScheme.background),
        onBackground = parseColor(palette.dialogForegroundColor, baseScheme.onBackground),
        
        // Surface color
        surface = parseColor(palette.dialogBackgroundColor, baseScheme.surface),
        onSurface = parseColor(palette.dialogForegroundColor, baseScheme.onSurface),
        
        // Outline (toggle off states)
        outline = parseColor(palette.toggleOffBackgroundColor, baseScheme.outline),
        outlineVariant = parseColor(palette.toggleButtonOffColor, baseScheme.outlineVariant)
    )
}

/**
 * Creates an Dorrotro Material3 ColorScheme for the drawer using infoDialog color fields.
 * Maps drawer-specific palette colors to Material3 color roles.
 * 
 * @param palette The Palette model
 * @param darkTheme Whether to use dark theme
 * @return ColorScheme with colors from the palette infoDialog fields
 */
fun createDrawerColorSchemeFromPalette(palette: Palette, darkTheme: Boolean): ColorScheme {
    // Identical to createColorSchemeFromPalette except that background and surface come from the
    // infoDialog fields; edits to the shared role mapping need to be made in both functions.
    val baseScheme = if (darkTheme) BaseDarkColorScheme else BaseLightColorScheme
    
    // Map palette colors to ColorScheme using infoDialog colors for drawer
    return baseScheme.copy(
        // Primary actions/buttons
        primary = parseColor(palette.buttonBackgroundColor, baseScheme.primary),
        onPrimary = parseColor(palette.buttonForegroundColor, baseScheme.onPrimary),
        
        // Toggle controls (enabled/selected color states)
        primaryContainer = parseColor(palette.toggleOnBackgroundColor, baseScheme.primaryContainer),
        onPrimaryContainer = parseColor(palette.toggleButtonOnColor, baseScheme.onPrimaryContainer),
        
        // Secondary actions (deny button)
        secondary = parseColor(palette.buttonDenyBackgroundColor, baseScheme.secondary),
        onSecondary = parseColor(palette.buttonDenyForegroundColor, baseScheme.onSecondary),
        
        // Accent/links
        tertiary = parseColor(palette.linkColor, baseScheme.tertiary),
        
        // Background (drawer uses infoDialog colors)
        background = parseColor(palette.infoDialogBackgroundColor, baseScheme.background),
        onBackground = parseColor(palette.infoDialogForegroundColor, baseScheme.onBackground),
        
        // Surface color
        surface = parseColor(palette.infoDialogBackgroundColor, baseScheme.surface),
        onSurface = parseColor(palette.infoDialogForegroundColor, baseScheme.onSurface),
        
        // Outline (toggle off states)
        outline = parseColor(palette.toggleOffBackgroundColor, baseScheme.outline),
        outlineVariant = parseColor(palette.toggleButtonOffColor, baseScheme.outlineVariant)
    )
}
