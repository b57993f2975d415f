package com.dorrotro.mobile_sdk.repository

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.ConsentLookup
import com.dorrotro.mobile_sdk.data.model.Disclosure
import retrofit2.Response

/**
 * The consent server's operations as the SDK uses them. Every call returns the raw Response, so
 * callers check the status themselves.
 */
interface DorrotroRepository {
    /** Blocking; the response headers carry the x-dorrotro-country/-region/-variant values. */
    fun fetchConfigSync(customerId: String, configId: String): Response<Config>

    /**
     * Only the status matters; there is no body to read.
     */
    suspend fun recordUsageSuspend(customerId: String, configId: String): Response<Void>

    suspend fun getDisclosuresSuspend(customerId: String, configId: String): Response<List<Disclosure>>

    /** The latest consent the server holds for this external user, 404 when there is none. */
    suspend fun lookupConsentSuspend(customerId: String, configId: String, extUsrData: String): Response<ConsentLookup?>

    /**
     * Returns the server's raw response, even for an error status. extUsrData may be null or
     * blank, and then no user hash is sent. A non-blank value is hashed before it leaves the
     * device.
     */
    suspend fun storeConsentSuspend(
        domain: String,
        customerId: String,
        configId: String,
        uuid: String,
        extUsrData: String?,
        categories: ArrayList<Category>,
        platform: String
    ): Response<Void>
}
