/*
 * Gathers the SharedPreferences file name, time constants and key strings as public constants so
 * other code can name the same stored entries. The names under the DorrotroPreferences heading and
 * the consent state keys repeat the strings DorrotroPreferences keeps privately, so both must
 * change together or reads and writes split across two entries. The IABTCF_ and IABConsent_ names
 * follow the IAB consent key naming.
 */
package com.dorrotro.mobile_sdk.data.preferences

/**
 * Constants for SharedPreferences keys
 */
object PreferenceKeys {
    // DorrotroPreferences filename and constants
    const val PREFERENCES_NAME = "DorrotroPreferences"
    /**
     * One day in milliseconds: 86,400,000. These values duplicate the ones in DorrotroPreferences and
     * must stay equal to them.
     */
    const val DAY_IN_MILLIS: Long = 24 * 60 * 60 * 1000
    /**
     * 365 days with no leap day: 31,536,000,000 ms.
     */
    const val YEAR_IN_MILLIS: Long = 365 * DAY_IN_MILLIS

    // DorrotroPreferences keys
    const val KEY_CONSENTED_TO = "key_consented_to"
    const val KEY_CONSENTED = "key_consented"
    const val KEY_UUID = "key_uuid"
    const val KEY_UUID_CREATED_AT = "key_uuid_created_at"
    const val KEY_LAST_RECORDED_AT = "key_last_recorded_at"
    const val KEY_CONFIG = "Config"
    const val KEY_COUNTRY = "Country"
    const val KEY_REGION = "Region"
    const val KEY_VARIANT = "Variant"

    // IABTCF constants
    const val KEY_IABTCF_TC_STRING = "IABTCF_TCString"
    /**
     * IAB TCF readers look for these exact names, so the strings must not be altered.
     */
    const val KEY_IABTCF_VENDOR_CONSENTS = "IABTCF_VendorConsents"
    const val KEY_IABTCF_PURPOSE_CONSENTS = "IABTCF_PurposeConsents"
    const val KEY_IABTCF_ADDTL_CONSENT = "IABTCF_AddtlConsent"
    const val KEY_IABTCF_GDPR_APPLIES = "IABTCF_gdprApplies"
    const val KEY_IABTCF_UI_STATE = "IABTCF_UIState"
    const val KEY_CONSENT_TIMESTAMP = "key_consent_timestamp"
    const val KEY_IAB_CONSENT_CMP_PRESENT = "IABConsent_CMPPresent"
    const val KEY_IAB_CONSENT_CONSENT_STRING = "IABConsent_ConsentString"
    const val KEY_IAB_CONSENT_PARSED_VENDOR_CONSENTS = "IABConsent_ParsedVendorConsents"
    const val KEY_IAB_CONSENT_PARSED_PURPOSE_CONSENTS = "IABConsent_ParsedPurposeConsents"
    const val KEY_IAB_CONSENT_SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR"

    // Consent state keys
    const val KEY_PENDING_CONSENT = "key_pending_consent"
    const val KEY_PENDING_CONSENT_TIME = "key_pending_consent_time"
    const val KEY_SHOWN_INITIAL_DIALOG = "key_shown_initial_dialog"
    const val KEY_LAST_CONSENT_TIMESTAMP = "key_last_consent_timestamp"
    const val KEY_IABTCF_ADVERTISER_CONSENT_MODE = "IABTCF_EnableAdvertiserConsentMode"
}
