package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Data class for GDPR country information.
 */
data class GdprCountryInfo(
    /** Whether GDPR consent requirements apply to this region */
    @SerializedName("gdprApplies")
    val gdprApplies: Boolean,

    /** SDK flavor (optional) */
    @SerializedName("flavor")
    val flavor: String? = null,

    /** Consent expiration (optional) */
    @SerializedName("consentExpiration")
    val consentExpiration: Long? = null,

    /** Forced classifications for cookies and scripts (optional) */
    @SerializedName("forcedClassifications")
    val forcedClassifications: ForcedClassifications? = null
)
