package com.dorrotro.mobile_sdk.data.model

/**
 * Represents the 4 Google Consent Mode parameters.
 * These are mapped to consent categories through a separate mapping configuration.
 *
 * @property key The string key of the parameter (e.g., "analytics_storage")
 */
enum class GoogleConsentParameter(val key: String) {
    /**
     * Analytics storage consent parameter.
     * Maps to: ANALYTICS category
     */
    ANALYTICS_STORAGE("analytics_storage"),

    /**
     * Advertising storage consent parameter.
     * Maps to: MARKETING category
     */
    AD_STORAGE("ad_storage"),

    /**
     * Advertising user data consent parameter.
     * Maps to: MARKETING category
     */
    AD_USER_DATA("ad_user_data"),

    /**
     * Advertising personalization consent parameter.
     * Maps to: MARKETING category
     */
    AD_PERSONALIZATION("ad_personalization");
}
