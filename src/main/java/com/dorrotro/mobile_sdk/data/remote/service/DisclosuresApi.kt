/*
 * Retrofit endpoints that fetch the disclosure list for a customer and config, offered both as a
 * Call for callback or blocking use and as a suspend function for coroutines.
 */
package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.Disclosure
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface DisclosuresApi {

    @GET("/customer/{customerId}/config/{configId}")
    fun getDisclosure(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String
    ): Call<List<Disclosure>>

    @GET("/customer/{customerId}/config/{configId}")
    suspend fun getDisclosureSuspend(
        @Path("customerId") customerId: String,
        @Path("configId") configId: String
    ):   Response<List<Disclosure>>

}
