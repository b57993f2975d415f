package com.dorrotro.mobile_sdk.util

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable

import androidx.annotation.ColorInt
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.dorrotro.mobile_sdk.ConsentManager

import java.util.ArrayList
import java.util.Locale

import org.json.JSONObject

/**
 * Get the current language with country code of the current locale, defaulting to "en" if not supported
 * @return A string representing the current language and country code, or "en" for English
 */
fun getCurrentLanguageCode(): String {
    val locale = Locale.getDefault()
    // Locale can report legacy language codes such as "iw" for Hebrew. The supported list must use
    // the form the device reports, as isRTL does.
    val language = locale.language
    val country = locale.country

    // Add debug logging to see what's detected
    DorrotroLogger.debug("Device Locale Info - Language: $language, Country: $country, Full Tag: ${locale.toLanguageTag()}")

    // Always try to match with country code first if available
    if (country.isNotEmpty()) {
        // Java locales report a lowercase language and an uppercase country, so "pt"/"BR" becomes
        // "pt-br". Supported entries must therefore be written in lowercase to match.
        val languageWithCountry = "$language-$country".lowercase()
        // Check if language with country is supported
        if (ConsentManager.getSupportedLocales().contains(languageWithCountry)) {
            // Country match wins. With "pt" and "pt-br" both supported, a pt/BR device gets
            // "pt-br".
            DorrotroLogger.debug("Found matching locale with country: $languageWithCountry")
            return languageWithCountry
        }
    }

    // If country-specific locale not found or no country, use base language if supported
    return if (ConsentManager.getSupportedLocales().contains(language)) {
        // A pt/BR device with only "pt" supported ends up here and gets "pt".
        DorrotroLogger.debug("Found matching locale without country: $language")
        language
    } else {
        // "en" is returned even when it is absent from the supported list.
        DorrotroLogger.debug("No exact match found, defaulting to: en")
        "en"
    }
}



/**
 * Sets the tint color of a drawable using Android's Drawable Compatibility API
 * @param drawable The drawable to be tinted
 * @param color The color to tint the drawable with
 * @return The Drawable with the applied tint
 */
fun setDrawableTint(drawable: Drawable, @ColorInt color: Int): Drawable {
    // Tinting goes through the wrapped drawable, so callers must use the returned object rather
    // than the one they passed in.
    val wrappedDrawable = DrawableCompat.wrap(drawable)
    // Callers must use the returned drawable. Tinting the one they passed in has no guaranteed
    // effect once it is wrapped.
    DrawableCompat.setTint(wrappedDrawable, color)
    return wrappedDrawable
}

/**
 * Sets the color of an Android switch widget
 * @param switchCompat The SwitchCompat that will need its color changed
 * @param color The color that the switch should be set to
 */
fun setSwitchColor(switchCompat: SwitchCompat, color: Int) {
    // Create a ColorStateList for different states
    val colorStateList = ColorStateList(
        arrayOf(
            intArrayOf(android.R.attr.state_checked),
            intArrayOf()
        ),
        intArrayOf(
            color,
            Color.WHITE
        )
    )

    // Apply the color to the switch
    val thumbDrawable = switchCompat.thumbDrawable

    // The thumb's own drawable is tinted, so it may keep the tint in other places where that
    // drawable is shared. The track keeps its colour.
    DrawableCompat.setTintList(thumbDrawable, colorStateList)
}

/**
 * Check if a language is right-to-left
 * @param languageCode The language code to check
 * @return True if the language is right-to-left, false otherwise
 */
fun isRTL(languageCode: String): Boolean {
    // The list is rebuilt on each call. Both legacy and current codes for Hebrew and Yiddish
    // appear because Locale may report either.
    val rtlLanguages = listOf(
        "ar",  // Arabic
        "dv",  // Divehi
        "fa",  // Persian
        "ha",  // Hausa
        "he",  // Hebrew
        "iw",  // Hebrew (legacy code)
        "ji",  // Yiddish (legacy code)
        "ps",  // Pashto
        "sd",  // Sindhi
        "ug",  // Uyghur
        "ur",  // Urdu
        "yi"   // Yiddish
    )
    // The match is exact and case-sensitive against bare language codes. A tag such as "ar-sa" or
    // "AR" returns false, so callers must pass only the language part.
    return rtlLanguages.contains(languageCode)
}

/**
 * Safely parse a color string with fallback handling
 * @param colorString The color value to parse; a blank value uses the fallback
 * @param fallback The fallback color to use if parsing fails (defaults to theme purple)
 * @return Parsed color as an Int
 */
fun parseColorSafely(colorString: String, fallback: String = "#7A3FF1"): Int {
    // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few colour names. "#7A3FF1" becomes
    // 0xFF7A3FF1, with the alpha made opaque.
    return try {
        when {
            // A blank input goes straight to the fallback without logging. Only a malformed
            // non-blank string reaches the warning below.
            colorString.isBlank() -> Color.parseColor(fallback)
            else -> Color.parseColor(colorString)
        }
    } catch (e: Exception) {
        // Reached on IllegalArgumentException from a malformed string. A blank input with a bad
        // fallback also lands here.
        DorrotroLogger.w("Color parsing failed for '$colorString': ${e.message}, using fallback")
        // The caller may supply a bad fallback too, so the built-in purple is the final answer,
        // and parsing it cannot fail.
        try {
            // Tried again so a valid fallback still wins over the built-in purple.
            Color.parseColor(fallback)
        } catch (fallbackError: Exception) {
            // If even fallback fails, return a safe default
            Color.parseColor("#7A3FF1") // Theme purple
        }
    }
}

/**
 * Recursively extracts all leaf string values from a nested JSONObject,
 * flattening them into a map where:
 * - Keys are full dot-separated paths (e.g. "iab.purposes.3.name")
 * - Values are the string representations at those leaf nodes
 *
 * Example:
 *   Input JSON:
 *   {
 *     "iab": {
 *       "purposes": {
 *         "3": { "name": "Select basic ads", "description": "..." }
 *       }
 *     },
 *     "bottomBarText": "This site uses..."
 *   }
 *
 *   Output Map:
 *   {
 *     "iab.purposes.3.name": "Select basic ads",
 *     "iab.purposes.3.description": "...",
 *     "bottomBarText": "This site uses..."
 *   }
 *
 * @param json The nested JSONObject to traverse
 * @param currentPath The current key path accumulator (e.g. "iab.purposes.3")
 * @param result A mutable map to collect flattened key-value pairs
 * @return The populated result map
 */
fun configureLocalizationMap(
    json: JSONObject,
    currentPath: ArrayList<String>,
    result: MutableMap<String, String>
): MutableMap<String, String> {
    // A key that itself contains a dot, such as "a.b", yields the same path as "a" holding "b".
    // The one visited later overwrites the other.
    for (key in json.keys()) {
        // Each key gets its own copy of the path so that sibling keys do not pick up each other's
        // segments.
        val newPath = ArrayList(currentPath)
        // The original path stays untouched, so the caller's list is never changed.
        newPath.add(key)

        // Arrays, numbers and booleans are treated as leaves and stored via getString. A JSON null
        // becomes the string "null".
        if (json.get(key) is JSONObject) {
            // Recurse into nested JSON object
            val nestedObject = json.getJSONObject(key)
            // An empty nested object adds no entries. Recursion goes as deep as the JSON nests.
            configureLocalizationMap(nestedObject, newPath, result)
        } else {
            // Leaf value, store as flattened key-value string
            result[newPath.joinToString(".")] = json.getString(key)
        }
    }
    // This is the same map the caller passed in. Passing a filled map merges into it, and equal
    // paths are overwritten.
    return result
}

/**
 * Check if IAB functionality is supported on this platform; always true
 */
fun isIabSupported(): Boolean {
    return true
}
