package com.dorrotro.mobile_sdk.util

/**
 * Object to handle string formatting with Dorrotro's placeholder syntax
 */
object StringFormatter {
    /**
     * Formats a string by replacing Dorrotro placeholders with actual values
     * @param template The template string with Dorrotro placeholders (e.g. "%{iab.specialFeatures.1.name}")
     * @param replacements Map of placeholder keys to their replacement values
     * @return Formatted string with replaced values
     */
    fun formatString(template: String, replacements: Map<String, Any>): String {
        // Replacements run one after another in map iteration order, so a value that itself
        // contains "%{otherKey}" can be replaced again by a later entry. Keys absent from the map
        // leave their placeholder untouched.
        return replacements.entries.fold(template) { str, (key, value) ->
            str.replace("%{$key}", value.toString())
        }.replace("%n", "\n") // Add newline handling
    }

    /**
     * Helper method for IAB Layer 1 specific formatting
     * @param template The template string with Dorrotro placeholders
     * @param vendorCount Number of vendors
     * @param stacks Number of stacks
     * @param specialFeature1 First special feature name
     * @param specialFeature2 Second special feature name
     * @return Formatted string with IAB-specific values replaced
     */
    fun formatIabLayer1(
        template: String,
        vendorCount: Any,
        stacks: Any,
        specialFeature1: String,
        specialFeature2: String
    ): String {
        val replacements = mapOf(
            "vendorCount" to vendorCount,
            "stacks" to stacks,
            "iab.specialFeatures.1.name" to specialFeature1,
            "iab.specialFeatures.2.name" to specialFeature2
        )
        // Both special feature names are required, so a template naming only one still builds the
        // full four-entry map. Unused keys have no effect.
        return formatString(template, replacements)
    }

    /**
     * Generic method for formatting a single value
     * @param template The template string with Dorrotro placeholders
     * @param placeholderName Placeholder key without the surrounding %{ }
     * @param value Replacement value
     * @return Formatted string with the single value replaced
     */
    fun formatSingleValue(template: String, placeholderName: String, value: Any): String {
        // The "%n" newline conversion still applies here, even with only one placeholder.
        return formatString(template, mapOf(placeholderName to value))
    }
}
