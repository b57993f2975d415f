package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName

/**
 * Body of POST /record. extUsrData is the hashed external user id, so the server can find the
 * user's consent again without learning the id itself.
 */
data class RecordRequest(
    @SerializedName("customerId") val customerId: String,
    @SerializedName("configId") val configId: String,
    @SerializedName("uuid") val uuid: String,
    @SerializedName("extUsrData") val extUsrData: String?,
    @SerializedName("consented") val consented: List<Category>,
    @SerializedName("platform") val platform: String
)
