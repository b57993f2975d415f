/*
 * Retrofit endpoints that post a consent record, with the consenting domain sent in the Referer
 * header; both variants hit the same path and discard the response body as Void.
 */
package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.RecordRequest
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

interface DorrotroConsentApi {

    @POST("/record")
    suspend fun recordConsentSuspend(
        @Header("Referer") consentingDomain: String,
        @Body recordRequest: RecordRequest
    ): Response<Void>

    @POST("/record")
    fun recordConsent(
        @Header("Referer") consentingDomain: String,
        @Body recordRequest: RecordRequest
    ): Call<Void>
}
