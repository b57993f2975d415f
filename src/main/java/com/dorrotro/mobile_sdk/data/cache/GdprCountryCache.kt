package com.dorrotro.mobile_sdk.data.cache

import android.content.Context
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.GdprMappingsApiService
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Cache for GDPR country mappings to minimize API calls.
 * This class handles fetching, caching, and refreshing the GDPR country mappings.
 */
class GdprCountryCache private constructor(
    private val context: Context,
    private val apiService: GdprMappingsApiService,
    private val dorrotroPreferences: DorrotroPreferences
) {
    /**
     * SupervisorJob keeps the scope usable after one launched initialization fails, so
     * resetAndReinitialize and clearPersistentCache can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var initializationComplete = CompletableDeferred<Boolean>()

    init {
        performInitialization()
    }

    private fun performInitialization() {
        // Each run completes the deferred it was started for, so a reset neither gets a stale
        // result nor leaves the awaiters of the previous deferred waiting.
        val deferred = initializationComplete
        scope.launch {
            try {
                fetchAndCacheMappingsIfNeeded()
                deferred.complete(true)
            } catch (e: Exception) {
                DorrotroLogger.e("Failed to initialize GdprCountryCache during fetch: ${e.message}", e)
                // Complete based on whether mappings exist in prefs, ensuring awaiters are released
                val completedSuccessfullyFromPrefs = loadMappingsFromPrefs() != null
                // Awaiters are always released, even when the fetch throws. The result is true if
                // an older cache is still stored, so a failed fetch with stored mappings still
                // counts as usable.
                deferred.complete(completedSuccessfullyFromPrefs)
                if (!completedSuccessfullyFromPrefs) {
                    DorrotroLogger.w("GdprCountryCache initialization failed and no cache was available.")
                }
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "gdpr_country_cache_prefs"
        private const val KEY_GDPR_COUNTRIES_MAP = "gdpr_countries_map"
        private const val KEY_LAST_FETCHED_TIMESTAMP = "last_fetched_timestamp"
        private const val CACHE_DURATION_MS = 24 * 60 * 60 * 1000L // 24 hours
        private const val DEFAULT_GDPR_COUNTRY_KEY = "defaults"

        @Volatile
        private var INSTANCE: GdprCountryCache? = null

        fun getInstance(
            context: Context,
            gdprMappingsApiService: GdprMappingsApiService,
            dorrotroPreferences: DorrotroPreferences
        ): GdprCountryCache {
            // Double-checked locking on the volatile INSTANCE. Once the instance exists, later
            // arguments are ignored, and the application context is kept instead of the caller's
            // context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: GdprCountryCache(
                    context.applicationContext,
                    gdprMappingsApiService,
                    dorrotroPreferences
                ).also { INSTANCE = it }
            }
        }
    }

    private suspend fun fetchAndCacheMappingsIfNeeded() {
        try {
            val lastFetched = dorrotroPreferences.getGdprMappingsLastFetched()
            val currentTime = System.currentTimeMillis()
            // The cache is stale when 24 hours have passed or nothing is stored. With lastFetched
            // = 0 the elapsed time is the full epoch time, so a fetch always happens. An empty map
            // is not null, so it only triggers a refetch through the timestamp.
            val needsRefresh = currentTime - lastFetched >= CACHE_DURATION_MS || dorrotroPreferences.getGdprMappings() == null

            if (needsRefresh) {
                val response = apiService.getCountryMappings()
                if (response.isSuccessful) {
                    val mappings = response.body()
                    if (mappings != null) {
                        dorrotroPreferences.setGdprMappings(mappings)
                        // The timestamp is only updated after a non-null successful body. Failed
                        // or empty responses keep the old timestamp, so the next call tries again.
                        dorrotroPreferences.setGdprMappingsLastFetched(System.currentTimeMillis())
                        DorrotroLogger.i("GDPR mappings updated")
                    } else {
                        DorrotroLogger.e("GDPR mappings response body was null.")
                    }
                } else {
                    DorrotroLogger.e("Failed to fetch GDPR mappings. Code: ${response.code()}, Message: ${response.message()}")
                }
            }
        } catch (e: Exception) {
            // The exception is logged here and still reaches the caller. performInitialization and
            // forceRefreshMappings rely on it to decide how to complete the deferred.
            DorrotroLogger.e("Exception while fetching GDPR mappings: ${e.message}", e)
            // Re-throw to be caught by the caller
            throw e
        }
    }

    private fun loadMappingsFromPrefs(): Map<String, GdprCountryInfo>? {
        // This method retrieves the map directly from DorrotroPreferences
        return dorrotroPreferences.getGdprMappings()
    }

    /**
     * Checks if the given country code is subject to GDPR
     */
    suspend fun isGdprCountry(countryCode: String): Boolean {
        if (!initializationComplete.isCompleted) {
            DorrotroLogger.d("isGdprCountry called before initialization completed, awaiting...")
        }
        // Lookups never read prefs before the first initialization attempt has resolved, whether
        // it succeeded or failed.
        initializationComplete.await() // Wait for initialization to complete

        val currentMappings = loadMappingsFromPrefs()
        // Stored keys are matched in lowercase, so "DE" and "de" resolve to the same entry.
        val normalizedCountryCode = countryCode.lowercase()

        return when {
            currentMappings != null && currentMappings[normalizedCountryCode] != null -> {
                currentMappings[normalizedCountryCode]?.gdprApplies ?: false
            }
            // An unknown country falls back to the "defaults" entry. If that entry is also
            // missing, the answer is false.
            currentMappings != null -> { // Country not found, check default
                currentMappings[DEFAULT_GDPR_COUNTRY_KEY]?.gdprApplies ?: false
            }
            else -> { // No mappings available
                false
            }
        }
    }

    /**
     * Gets the consent expiration for the given country code
     */
    suspend fun getConsentExpiration(countryCode: String): Long {
        if (!initializationComplete.isCompleted) {
            DorrotroLogger.d("getConsentExpiration called before initialization completed, awaiting...")
        }
        initializationComplete.await() // Wait for initialization to complete

        val currentMappings = loadMappingsFromPrefs()
        val normalizedCountryCode = countryCode.lowercase()

        return when {
            // A country entry without consentExpiration is treated like a missing one and falls
            // through to the defaults entry.
            currentMappings != null && currentMappings[normalizedCountryCode]?.consentExpiration != null -> {
                currentMappings[normalizedCountryCode]!!.consentExpiration!!
            }
            currentMappings != null -> {
                // The fallback order is country, then "defaults", then 365.
                currentMappings[DEFAULT_GDPR_COUNTRY_KEY]?.consentExpiration ?: 365L
            }
            else -> {
                365L // Default expiration if everything else fails
            }
        }
    }

    /**
     * Forces a refresh of the GDPR mappings from the API.
     * Waits for the refresh to complete.
     */
    suspend fun forceRefreshMappings() {
        DorrotroLogger.i("Forcing refresh of GDPR mappings.")
        // Force the next fetchAndCacheMappingsIfNeeded to actually fetch
        dorrotroPreferences.setGdprMappingsLastFetched(0L)

        try {
            fetchAndCacheMappingsIfNeeded() // This will perform the actual network call if needed

            // Only touch the deferred if it has not already completed successfully
            if (!initializationComplete.isCompleted || !initializationComplete.getCompleted()) {
                if (loadMappingsFromPrefs() != null) {
                    // A deferred that completed as false cannot be changed. Callers only see the
                    // refreshed data through their own later lookups, which read prefs directly.
                    if (initializationComplete.isCompleted) {
                        DorrotroLogger.d("Initialization was already complete, refresh might not reflect immediately in a one-shot awaiter if it failed before.")
                    } else {
                        initializationComplete.complete(true)
                    }
                } else if (!initializationComplete.isCompleted) { // only complete if not already done by init process
                    initializationComplete.complete(false)
                }
            }
        } catch (e: Exception) {
            DorrotroLogger.e("Failed to force refresh GDPR mappings: ${e.message}", e)
            // If the deferred hasn't been completed, complete it based on cache state
            if (!initializationComplete.isCompleted) {
                initializationComplete.complete(loadMappingsFromPrefs() != null) // Complete based on cache state
            }
        }
    }

    /**
     * Resets the initialization deferred and kicks off a new initialization process.
     */
    fun resetAndReinitialize() {
        DorrotroLogger.d("[GdprCountryCache] Resetting and reinitializing.")
        // Ensures new awaiters get a new deferred.
        synchronized(this) {
            // Coroutines already suspended on the old deferred stay on it, and the run started
            // before the reset releases them. Only calls made after this line await the new one.
            initializationComplete = CompletableDeferred() // Create a new one
        }
        performInitialization() // Kick off the process
    }

    /**
     * Allows consumers to wait for the initial cache fetch to complete.
     */
    suspend fun awaitInitialization(): Boolean {
        return initializationComplete.await()
    }

    /**
     * Public method to explicitly trigger a cache update if needed.
     * This is different from forceRefreshMappings as it respects the last fetch time.
     * If the cache was considered fresh, this will do nothing.
     */
    suspend fun updateCacheIfNeeded() {
        // This respects the 24-hour window and leaves the deferred untouched. Exceptions from the
        // fetch reach the caller.
        fetchAndCacheMappingsIfNeeded()
    }

    /**
     * Clears the persistent cache. The cache will be repopulated upon next fetch.
     */
    fun clearPersistentCache() {
        DorrotroLogger.d("[GdprCountryCache] Clearing persistent cache.")
        scope.launch { // Perform SharedPreferences modification on a background thread
            // An empty map is stored rather than null. Lookups then return false and 365 until a
            // new fetch, and the zero timestamp makes that fetch happen on the next check.
            dorrotroPreferences.setGdprMappings(emptyMap())
            dorrotroPreferences.setGdprMappingsLastFetched(0L)
        }
        // Also reset the internal initialization state, so awaiters don't use stale data.
        synchronized(this) {
            // If the original is completed, create a new one for subsequent operations
            // to signify that the underlying data source has changed.
            if (initializationComplete.isCompleted && initializationComplete.getCompleted()) {
                // A true result is replaced with a deferred already completed as false, so new
                // awaiters return immediately without waiting for a refetch.
                initializationComplete = CompletableDeferred()
                // Immediately complete it as false because cache is now considered empty/invalid
                initializationComplete.complete(false)
            } else if (!initializationComplete.isCompleted) {
                // If it wasn't completed yet, complete it as false, as cache is now empty.
                initializationComplete.complete(false)
            }
        }
    }

}
