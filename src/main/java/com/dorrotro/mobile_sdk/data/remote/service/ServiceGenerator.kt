package com.dorrotro.mobile_sdk.data.remote.service

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit services of the consent server, each on its own base URL. Several services
 * use paths that start with "/", which resolve from the host root, so each service's base URL
 * keeps its own path. Setting the system property [BASE_URL_PROPERTY] (for example to
 * "http://127.0.0.1:8080/") before the first use sends every service to that server instead, with
 * the same paths.
 */
class ServiceGenerator private constructor(serverOverride: String?) {

    companion object {
        const val BASE_URL_PROPERTY = "dorrotro.baseUrl"

        private const val API_URL = "https://api.dorrotro.com/sdk/"
        private const val DISCLOSURES_URL = "https://api.dorrotro.com/"
        private const val CONSENT_URL = "https://consent.dorrotro.com/"
        private const val LOOKUPS_URL = "https://consent.dorrotro.com/lookups/"
        private const val LOCALE_URL = "https://locales.dorrotro.com/"
        private const val MAPPINGS_URL = "https://locales.dorrotro.com/gdpr/"

        @Volatile
        private var instance: ServiceGenerator? = null

        fun getInstance(): ServiceGenerator {
            return instance ?: synchronized(this) {
                // The system property is read once, when the first instance is built. Setting or
                // changing it afterwards has no effect for the life of the process.
                instance ?: ServiceGenerator(System.getProperty(BASE_URL_PROPERTY)).also { instance = it }
            }
        }
    }

    /**
     * toHttpUrl throws on a malformed override. That exception then escapes the first getInstance
     * call.
     */
    private val override: HttpUrl? = serverOverride?.toHttpUrl()
    /**
     * One client serves every service, so they share its connection pool and dispatcher.
     */
    private val client = OkHttpClient()

    private fun <T> create(baseUrl: String, service: Class<T>): T {
        val url = baseUrl.toHttpUrl().let { default ->
            override?.let { default.newBuilder().scheme(it.scheme).host(it.host).port(it.port).build() } ?: default
        }
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(service)
    }

    /**
     * Properties initialise in declaration order, and create reads override and client. These
     * services must therefore stay declared below those two fields.
     */
    val dorrotroApi: DorrotroApi = create(API_URL, DorrotroApi::class.java)
    val disclosuresApi: DisclosuresApi = create(DISCLOSURES_URL, DisclosuresApi::class.java)
    val dorrotroConsentApi: DorrotroConsentApi = create(CONSENT_URL, DorrotroConsentApi::class.java)
    val dorrotroLookupsApi: DorrotroLookupsApi = create(LOOKUPS_URL, DorrotroLookupsApi::class.java)
    val dorrotroLocaleApi: DorrotroLocaleApi = create(LOCALE_URL, DorrotroLocaleApi::class.java)
    private val gdprMappingsApiService = create(MAPPINGS_URL, GdprMappingsApiService::class.java)

    fun getGdprMappingsApiService(): GdprMappingsApiService = gdprMappingsApiService
}
