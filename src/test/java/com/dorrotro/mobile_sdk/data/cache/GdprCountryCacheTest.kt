/*
 * Checks that callers already waiting for the cache's first initialization are released when
 * resetAndReinitialize runs while that first fetch is still suspended. It also checks that a later
 * await succeeds.
 */
package com.dorrotro.mobile_sdk.data.cache

import com.dorrotro.mobile_sdk.SdkTestSupport.context
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.GdprMappingsApiService
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class GdprCountryCacheTest {

    @Test
    fun aResetWhileTheFirstFetchRunsStillReleasesItsAwaiters() = runBlocking {
        freshSdk()
        val firstFetch = CompletableDeferred<Unit>()
        val calls = AtomicInteger()
        val api = object : GdprMappingsApiService {
            override suspend fun getCountryMappings(): Response<Map<String, GdprCountryInfo>> {
                // Only the first call suspends until firstFetch completes; the fetch started by
                // the reset answers at once.
                if (calls.incrementAndGet() == 1) firstFetch.await()
                return Response.success(mapOf("de" to GdprCountryInfo(gdprApplies = true)))
            }
        }
        val cache = GdprCountryCache.getInstance(context, api, DorrotroPreferences.getInstance(context))
        // UNDISPATCHED runs awaitInitialization up to its first suspension right away, so the
        // awaiter is registered before the reset. The timeout turns a hang into null, which fails
        // the assertion.
        val earlyAwaiter = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeoutOrNull(5_000) { cache.awaitInitialization() }
        }

        cache.resetAndReinitialize()
        // Releasing the first fetch only now makes it finish after the reset has begun.
        firstFetch.complete(Unit)

        assertEquals(true, earlyAwaiter.await())
        assertEquals(true, withTimeoutOrNull(5_000) { cache.awaitInitialization() })
    }
}
