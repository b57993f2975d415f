package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Forced classifications for cookies and scripts. All fields are optional.
 */
data class ForcedClassifications(

    /** Classification overrides for specific cookies. */
    @SerializedName("cookies")
    val cookies: Map<String, ForcedCookieClassificationRule>? = null,

    /** Classification overrides for specific scripts. */
    @SerializedName("scripts")
    val scripts: Map<String, String>? = null
)
