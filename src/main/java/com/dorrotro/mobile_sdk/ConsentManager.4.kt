package com.dorrotro.mobile_sdk

import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// GDPR mapping startup, recording and clearing consent, and the listener that reports the
// outcome. Members used here but declared elsewhere in the class:
//   private fun updateManagerStateIfReady()
//   private suspend fun loadConsentExpiration()
//   private suspend fun triggerGoogleConsentUpdate(categories: Set<Category>)
//   private suspend fun syncConsentToServer(categories: Set<Category>)
class ConsentManager
internal constructor(
    private val shouldAutoShowDialog: Boolean,
    private val dorrotroPreferences: DorrotroPreferences,
    private val gdprCountryCache: GdprCountryCache,
) : Parcelable {
    abstract class OnConsentStoredListener {
        /** Called once the consent has been recorded. */
        abstract fun onSuccess(categories: Set<Category>)

        /** Called if an error occurred and the consent could not be recorded. */
        abstract fun onFailure(throwable: Throwable)

        /** Called if the consent was recorded locally but not yet synced to the server. */
        open fun onPending(categories: Set<Category>) {
            DorrotroLogger.i("Consent stored locally, pending server confirmation.")
        }
    }

    // Cache for GDPR mappings
    private var gdprMappingsCache: Map<String, GdprCountryInfo>? = null
    private var gdprMappingsLastFetched: Long = 0L

    // Coroutine scope for this manager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Set once GDPR mapping initialization has finished, also after an error. */
    private var isGdprMappingsLoaded = false

    /** Waits for the GdprCountryCache to initialize and loads the stored GDPR mappings. */
    private suspend fun initializeGdprMappingsAsync() {
        try {
            // Wait for the cache to be fully ready.
            val isInitialized = gdprCountryCache.awaitInitialization()

            // If the cache initialized, read the stored mappings.
            if (isInitialized) {
                val countryMap = dorrotroPreferences.getGdprMappings()
                // A null map from preferences leaves the previous cache and its fetch time
                // untouched instead of overwriting them with null or zero.
                if (countryMap != null) {
                    gdprMappingsCache = countryMap
                    gdprMappingsLastFetched = dorrotroPreferences.getGdprMappingsLastFetched()
                }
            }

            // The flag is set before loadConsentExpiration and updateManagerStateIfReady run, so
            // readiness checks made from those calls already see the mappings as loaded.
            isGdprMappingsLoaded = true
            loadConsentExpiration()
            updateManagerStateIfReady()
        } catch (e: Exception) {
            DorrotroLogger.e("Error initializing GDPR mappings", e)
            // The catch sets the flag too, so an exception never leaves the manager waiting on the
            // mappings; loadConsentExpiration is skipped on this path.
            isGdprMappingsLoaded = true
            updateManagerStateIfReady()
            // Set to ready even on error
        }
    }

    /** Records consent for this installation. (Suspend Version for internal use) */
    suspend fun storeConsentSuspend(categories: Set<Category>) {
        val startTime = System.currentTimeMillis()
        DorrotroLogger.i("Recording consent: [${categories.joinToString { it.key }}]")

        // Step 1: Save the user's consent choice locally.
        dorrotroPreferences.setConsentedTo(categories.toList())
        // The initial dialog is marked shown only when auto-show is enabled, so recording consent
        // otherwise leaves that preference alone.
        if (shouldAutoShowDialog) {
            dorrotroPreferences.setInitialDialogShown()
        }

        // Step 2: Trigger the Google Consent Mode update immediately for a responsive UI.
        withContext(Dispatchers.Main) {
            // An error in the Google Consent Mode update is logged and swallowed, so the locally
            // saved consent still counts as stored and the sync still starts.
            try {
                triggerGoogleConsentUpdate(categories)
            } catch (e: Exception) {
                DorrotroLogger.e("Error triggering Google Consent Mode update", e)
            }
        }

        // Step 3: Launch a separate, non-blocking coroutine for server sync.
        // This is a "fire-and-forget" operation from the perspective of the caller.
        // The listener will NOT wait for this to complete.
        scope.launch {
            try {
                syncConsentToServer(categories)
            } catch (e: Exception) {
                // Log sync errors but don't crash the app. The consent is saved locally.
                DorrotroLogger.e("Background sync failed, will retry later", e)
            }
        }

        // Elapsed time covers the local save and the Google update only, since the server sync
        // runs concurrently; a call taking from 1000 to 1040 ms records 40.
        val elapsed = System.currentTimeMillis() - startTime
        DorrotroLogger.metric("ConsentRecord", elapsed)
    }

    /**
     * Records consent for this installation and reports the status of the operation.
     *
     * @param categories The set of categories the user has granted consent for.
     * @param listener An optional listener to receive callbacks on success or failure.
     */
    fun storeConsent(
        categories: Set<Category>,
        listener: OnConsentStoredListener?,
    ) {
        DorrotroLogger.i("Recording consent: [${categories.joinToString { it.key }}]")

        // Work runs on the IO dispatcher and both listener callbacks switch to Main, so callers
        // get results on the main thread even though storing happens off it.
        scope.launch(Dispatchers.IO) {
            try {
                // Await the suspend function that does the actual work.
                storeConsentSuspend(categories)

                // On success, post the callback to the main thread.
                withContext(Dispatchers.Main) { listener?.onSuccess(categories) }
            } catch (e: Exception) {
                // On failure, post the callback to the main thread.
                DorrotroLogger.e("Error storing consent", e)
                // Only failures thrown before the sync is launched land here: saving to
                // preferences, or the metric and logging steps; errors from the Google update are
                // caught inside storeConsentSuspend.
                withContext(Dispatchers.Main) { listener?.onFailure(e) }
            }
        }
    }

    /** Clears the user's consent selections and triggers Google Consent Mode update. */
    suspend fun clearConsentSuspend() {
        DorrotroLogger.i("Clearing consent")

        // Clear the consent data from preferences
        dorrotroPreferences.setConsentedTo(null)

        // Clearing stores null rather than an empty list, then reports no granted categories to
        // Google Consent Mode; no server sync is started here.
        withContext(Dispatchers.Main) {
            try {
                // Triggers Google Consent Mode update with no granted categories
                triggerGoogleConsentUpdate(emptySet())
            } catch (e: Exception) {
                DorrotroLogger.e("Error triggering Google Consent Mode update during clear", e)
            }
        }
    }
}
