/*
 * Retrofit endpoints that look up stored consent for a customer, config and user, as a Call or a
 * suspend Response.
 */
package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.ConsentLookup
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface DorrotroLookupsApi {
    /**
     * Without a leading slash, Retrofit resolves this path under the base URL's path rather than
     * at the host root.
     */
    @GET("customer/{customerId}/config/{configId}/user/{userData}/consent")
     fun fetchConsent(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String,
        @Path("userData") userData: String
    ): Call<ConsentLookup?>?

    @GET("customer/{customerId}/config/{configId}/user/{userData}/consent")
    suspend fun fetchConsentSuspend(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String,
        @Path("userData") userData: String
    ): Response<ConsentLookup?>?

}
