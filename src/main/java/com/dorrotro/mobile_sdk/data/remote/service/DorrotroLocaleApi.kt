/*
 * Retrofit endpoints that fetch locale phrase JSON for a locale code, returned as a raw
 * ResponseBody so the caller parses it.
 */
package com.dorrotro.mobile_sdk.data.remote.service

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path

interface DorrotroLocaleApi {

    @GET("/{localeCode}.json")
     fun fetchGlobalLocalePhrases(@Path("localeCode") localeCode: String): Call<ResponseBody>

    @GET("/{localeCode}.json")
    suspend fun fetchGlobalLocalePhrasesSuspend(@Path("localeCode") localeCode: String): Response<ResponseBody>

}
