package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName

/** Override rule for a single cookie's classification and optional metadata. */
data class ForcedCookieClassificationRule(

    /** Category key to force. */
    @SerializedName("classification")
    val classification: String? = null,

    /** Expiry override. */
    @SerializedName("expiry")
    val expiry: String? = null,

    /** Provider override. */
    @SerializedName("provider")
    val provider: String? = null,

    /** Purpose override. */
    @SerializedName("purpose")
    val purpose: String? = null
)
