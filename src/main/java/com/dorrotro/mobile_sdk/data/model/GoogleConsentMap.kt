package com.dorrotro.mobile_sdk.data.model

/**
 * Represents a complete mapping of Google's 4 consent parameters to their consent status.
 * Encapsulates the consent state for Google Consent Mode.
 */
data class GoogleConsentMap(
    /**
     * Map of Google consent parameters to their consent status.
     * All parameters will be present after calling buildGoogleConsentMap().
     */
    val consentMap: Map<GoogleConsentParameter, GoogleConsentStatus>
) {

    /**
     * Converts parameter enum keys to string keys for Firebase consumption.
     * Returns map with string keys like "analytics_storage", "ad_storage", etc.
     */
    fun toStringMap(): Map<String, String> {
        // Keys come from each parameter's key and values from each status's value, so a full map
        // gives four entries such as "ad_storage" to "denied". A status outside GRANTED and DENIED
        // passes through as its own string.
        return consentMap.mapKeys { it.key.key }
            .mapValues { it.value.value }
    }

    /**
     * Checks if analytics_storage consent is granted.
     */
    fun isAnalyticsStorageGranted(): Boolean =
        consentMap[GoogleConsentParameter.ANALYTICS_STORAGE] == GoogleConsentStatus.GRANTED

    /**
     * Checks if ad_storage consent is granted.
     */
    fun isAdStorageGranted(): Boolean =
        consentMap[GoogleConsentParameter.AD_STORAGE] == GoogleConsentStatus.GRANTED

    /**
     * Checks if ad_user_data consent is granted.
     */
    fun isAdUserDataGranted(): Boolean =
        consentMap[GoogleConsentParameter.AD_USER_DATA] == GoogleConsentStatus.GRANTED

    /**
     * Checks if ad_personalization consent is granted.
     */
    fun isAdPersonalizationGranted(): Boolean =
        consentMap[GoogleConsentParameter.AD_PERSONALIZATION] == GoogleConsentStatus.GRANTED

    /**
     * Both factories build the map from every enum entry, so adding a parameter to
     * GoogleConsentParameter includes it here with no further change.
     */
    companion object {
        /**
         * Creates a GoogleConsentMap with all parameters set to DENIED.
         */
        fun createDefaultDenied(): GoogleConsentMap =
            GoogleConsentMap(
                consentMap = GoogleConsentParameter.entries.associate {
                    // Every entry starts denied, so the map has one key per parameter and no
                    // lookup on it returns null.
                    it to GoogleConsentStatus.DENIED
                }
            )

        /**
         * Creates a GoogleConsentMap with all parameters set to GRANTED.
         */
        fun createAllGranted(): GoogleConsentMap =
            GoogleConsentMap(
                consentMap = GoogleConsentParameter.entries.associate {
                    // Every parameter is granted here, including the three advertising ones that
                    // MARKETING alone would otherwise control.
                    it to GoogleConsentStatus.GRANTED
                }
            )
    }
}
