package com.dorrotro.mobile_sdk.data.model

/**
 * Represents the consent status for Google Consent Mode parameters.
 */
enum class GoogleConsentStatus(val value: String) {
    /**
     * Consent granted for this parameter
     */
    GRANTED("granted"),

    /**
     * Consent denied for this parameter
     */
    DENIED("denied"),

    /**
     * EU consent policy status
     */
    EU_CONSENT_POLICY("eu_consent_policy")
}
