/*
 * Implements DorrotroRepository by handing each call to one of the Retrofit services that
 * ServiceGenerator holds, so those services' base URLs and any server override apply. Only the
 * config fetch blocks. The others are suspend calls, and their Response goes back to the caller
 * unchanged. Before it goes into a request, the lookup and the store replace the external id with
 * HashingUtils.hashExtUsrData.
 */
package com.dorrotro.mobile_sdk.repository

import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.ConsentLookup
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.model.RecordRequest
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.util.HashingUtils
import retrofit2.Response

/**
 * The external user id never leaves the device as it is: records and lookups both carry its hash
 * over customer and config, so the same user finds the same record.
 */
class DorrotroRepositoryImpl(private val serviceGenerator: ServiceGenerator) : DorrotroRepository {

    /**
     * execute() runs the request on the calling thread. On a network failure it throws IOException
     * instead of returning a Response, so callers need a background thread and a catch.
     */
    override fun fetchConfigSync(customerId: String, configId: String): Response<Config> =
        serviceGenerator.dorrotroApi.fetchConfig(customerId, configId).execute()

    override suspend fun recordUsageSuspend(customerId: String, configId: String): Response<Void> =
        serviceGenerator.dorrotroApi.recordUsageSuspend(customerId, configId)

    override suspend fun getDisclosuresSuspend(customerId: String, configId: String): Response<List<Disclosure>> =
        serviceGenerator.disclosuresApi.getDisclosureSuspend(customerId, configId)

    /**
     * Unlike storeConsentSuspend, extUsrData is hashed even when blank, since this parameter is
     * non-null. The !! turns a null from the lookups service into a NullPointerException instead
     * of a null Response.
     */
    override suspend fun lookupConsentSuspend(
        customerId: String,
        configId: String,
        extUsrData: String
    ): Response<ConsentLookup?> = serviceGenerator.dorrotroLookupsApi.fetchConsentSuspend(
        customerId, configId, HashingUtils.hashExtUsrData(customerId, configId, extUsrData)
    )!!

    /**
     * A null or blank extUsrData, such as "  ", is sent as null instead of being hashed, so such
     * consents carry no user hash. The categories go out as their keys, for example ["ESSENTIAL",
     * "ANALYTICS"].
     */
    override suspend fun storeConsentSuspend(
        domain: String,
        customerId: String,
        configId: String,
        uuid: String,
        extUsrData: String?,
        categories: ArrayList<Category>,
        platform: String
    ): Response<Void> = serviceGenerator.dorrotroConsentApi.recordConsentSuspend(
        domain,
        RecordRequest(
            customerId = customerId,
            configId = configId,
            uuid = uuid,
            extUsrData = extUsrData?.takeIf { it.isNotBlank() }?.let { HashingUtils.hashExtUsrData(customerId, configId, it) },
            consented = categories,
            platform = platform
        )
    )
}
