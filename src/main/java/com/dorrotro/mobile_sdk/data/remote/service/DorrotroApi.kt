package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.Config
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The customer's own resources on the SDK server: the consent config, the daily usage record and
 * the customer's phrases. Paths are relative to the service's base URL.
 */
interface DorrotroApi {

    /**
     * The response headers carry x-dorrotro-country, x-dorrotro-region and x-dorrotro-variant.
     */
    @GET("customer/{customerId}/config/{configId}/settings")
    fun fetchConfig(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String
    ): Call<Config>

    /**
     * No request body; the path alone names customer and config. Response<Void> carries only
     * status and headers, so callers judge success by the status code. Unlike fetchConfig, this
     * suspends instead of blocking.
     */
    @POST("customer/{customerId}/config/{configId}/usage")
    suspend fun recordUsageSuspend(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String
    ): Response<Void>

    /**
     * Returns the raw phrase JSON, nested by key path like the global phrases.
     */
    @GET("customer/{customerId}/config/{configId}/locale/{languageCode}.json")
    suspend fun fetchLocalLocalePhrasesSuspend(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String,
        @Path("languageCode") languageCode: String
    ): Response<ResponseBody>
}
