/*
 * Retrofit endpoint that fetches country mappings as a map from string keys to GdprCountryInfo.
 */
package com.dorrotro.mobile_sdk.data.remote.service

import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import retrofit2.Response
import retrofit2.http.GET

interface GdprMappingsApiService {
    @GET("mappings.json")
    suspend fun getCountryMappings(): Response<Map<String, GdprCountryInfo>>
}
