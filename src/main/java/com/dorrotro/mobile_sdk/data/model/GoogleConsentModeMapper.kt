package com.dorrotro.mobile_sdk.data.model

import com.dorrotro.mobile_sdk.util.DorrotroLogger

/**
 * Maps DORROTRO consent categories to Google Consent Mode parameters.
 * This mapping algorithm converts category consent states to Google's consent parameters.
 */
object GoogleConsentModeMapper {

    /**
     * Maps DORROTRO categories to their corresponding Google consent parameters.
     * ANALYTICS maps to ANALYTICS_STORAGE.
     * MARKETING maps to AD_STORAGE, AD_USER_DATA and AD_PERSONALIZATION.
     */
    private val GOOGLE_CATEGORIES_MAP = mapOf(
        "ANALYTICS" to listOf(GoogleConsentParameter.ANALYTICS_STORAGE),
        "MARKETING" to listOf(
            GoogleConsentParameter.AD_STORAGE,
            GoogleConsentParameter.AD_USER_DATA,
            GoogleConsentParameter.AD_PERSONALIZATION
        )
    )

    /**
     * Builds a complete Google Consent Mode mapping from DORROTRO category consent states.
     *
     * @param categories Set of granted DORROTRO categories
     * @return GoogleConsentMap with all 4 parameters mapped
     */
    fun buildGoogleConsentMap(categories: Set<Category>): GoogleConsentMap {
        // Only the string keys are compared below, so two categories sharing a key count once and
        // an empty set leaves all four parameters denied.
        val categoryKeys = categories.map { it.key }.toSet()
        // Filling every parameter before applying grants keeps the result complete even when no
        // category matches.
        val consentMap = mutableMapOf<GoogleConsentParameter, GoogleConsentStatus>()

        // Initialize all 4 parameters defaulting to DENIED
        GoogleConsentParameter.entries.forEach { param ->
            consentMap[param] = GoogleConsentStatus.DENIED
        }

        // Map GRANTED categories to their corresponding parameters
        GOOGLE_CATEGORIES_MAP.forEach { (categoryKey, parameters) ->
            if (categoryKeys.contains(categoryKey)) {
                // MARKETING grants all three ad parameters together; none of them can be granted
                // alone through this mapping.
                parameters.forEach { param ->
                    consentMap[param] = GoogleConsentStatus.GRANTED
                }
            }
        }

        // The check avoids building the log string when debug output is off.
        if (DorrotroLogger.isDebugLoggingEnabled) {
            logConsentMapping(categoryKeys, consentMap)
        }

        return GoogleConsentMap(consentMap = consentMap)
    }

    /**
     * Logs the consent mapping for debugging purposes.
     * Output format: "Google Consent Mode: [ANALYTICS,MARKETING] → {analytics:granted, ad:granted, user_data:granted, personalization:granted}"
     */
    private fun logConsentMapping(
        categoryKeys: Set<String>,
        consentMap: Map<GoogleConsentParameter, GoogleConsentStatus>
    ) {
        // An empty set prints as "none" rather than as empty brackets.
        val categoriesStr = if (categoryKeys.isEmpty()) "none" else categoryKeys.joinToString(",")

        // Shortened names drop "_storage" and then "ad_": "ad_storage" becomes "ad",
        // "ad_user_data" becomes "user_data", "analytics_storage" becomes "analytics".
        val mappingStr = consentMap.entries.joinToString(", ") { (param, status) ->
            val paramName = param.key
                .replace("_storage", "")
                .replace("ad_", "")
            val statusValue = status.value.lowercase()
            "$paramName:$statusValue"
        }

        val message = "Google Consent Mode: [$categoriesStr] → {$mappingStr}"
        DorrotroLogger.d(message)
    }

    /**
     * Converts GoogleConsentMap to Firebase-compatible format.
     * Returns map with string values for "granted"/"denied".
     */
    fun toFirebaseFormat(googleConsentMap: GoogleConsentMap): Map<String, String> {
        return googleConsentMap.toStringMap()
    }

    /**
     * Helper method to convert string category keys to Category enum set.
     * Filters out any invalid keys.
     */
    fun buildGoogleConsentMapFromKeys(categoryKeys: Set<String>): GoogleConsentMap {
        // Keys that Category.fromKey maps to null are dropped, so unknown strings never grant a
        // parameter.
        val categories = categoryKeys.mapNotNull { key ->
            Category.fromKey(key)
        }.toSet()
        return buildGoogleConsentMap(categories)
    }

    /**
     * Checks if any Google consent parameters are granted based on the given categories.
     */
    fun hasAnyGoogleConsentGranted(categories: Set<Category>): Boolean {
        // The result is true exactly when the categories include ANALYTICS or MARKETING, since
        // only those two grant anything.
        val map = buildGoogleConsentMap(categories)
        return map.consentMap.values.any { it == GoogleConsentStatus.GRANTED }
    }

    /**
     * Returns all 4 Google consent parameters in order.
     */
    fun getAllGoogleConsentParameters(): List<GoogleConsentParameter> =
        GoogleConsentParameter.entries
}
