package com.dorrotro.mobile_sdk

import android.os.Parcel
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.model.GoogleConsentModeMapper
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConsentManager : Parcelable {
    lateinit var config: Config
    private var gdprMappingsCache: Map<String, GdprCountryInfo>? = null
    private var gdprMappingsLastFetched: Long = 0
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var _customerId: String? = null
    private var _configId: String? = null
    val customerId: String get() = _customerId!!
    val configId: String get() = _configId!!

    private lateinit var dorrotroPreferences: DorrotroPreferences
    private var languageCode: String? = null
    private var googleConsentModeCallback: GoogleConsentModeCallback? = null

    /**
     * Flow of manager state changes.
     * Allows observers to react to state transitions (uninitialized → initializing → ready/error).
     */
    private lateinit var _managerState: MutableStateFlow<ConsentManagerState>
    val managerState: StateFlow<ConsentManagerState> get() = _managerState

    private lateinit var gdprCountryCache: GdprCountryCache

    private var isTranslationsLoaded = false
    private var loadedTranslations: TranslatedResourceBundle? = null
    private var isConfigLoaded = false
    private var isGdprMappingsLoaded = false

    /**
     * Builds the Google Consent Mode map for the given categories and passes it
     * to the registered callback on the main thread.
     */
    private suspend fun triggerGoogleConsentUpdate(categories: Set<Category>) {
        // The googleConsent flag in the config is checked before the callback, so nothing is built
        // when the feature is off.
        if (!config.googleConsent) {
            DorrotroLogger.d("Google Consent Mode is disabled in config (googleConsent: ${config.googleConsent}), skipping callback")
            return
        }

        if (googleConsentModeCallback == null) {
            DorrotroLogger.d("No Google Consent Mode callback set, skipping update")
            return
        }

        try {
            val googleConsentMap = GoogleConsentModeMapper.buildGoogleConsentMap(categories)
            val stringMap = googleConsentMap.toStringMap()

            updateIABTCFAdvertiserConsentMode()

            // The callback runs on the main thread; an exception it throws is logged here and does
            // not reach the outer catch.
            withContext(Dispatchers.Main) {
                try {
                    googleConsentModeCallback?.onGoogleConsentUpdate(stringMap)
                } catch (e: Exception) {
                    DorrotroLogger.e("Error in Google Consent Mode callback", e)
                }
            }
        } catch (e: Exception) {
            DorrotroLogger.e("Error building Google Consent Mode map", e)
        }
    }


    /**
     * Attempts to fetch config from API when network becomes available.
     * Only acts if currently in Offline state.
     */
    internal fun onNetworkAvailable() {
        // Refetches only from Offline, so a network change during Initializing or Ready does not
        // start a second load.
        if (_managerState.value is ConsentManagerState.Offline) {
            DorrotroLogger.i("Network available, attempting to fetch config from API")
            // Trigger refetch which will update from API if successful
            refetch()
        }
    }

    /**
     * Forces a refetch of all configuration data.
     */
    fun refetch() {
        DorrotroLogger.i("Forcing config refetch")
        
        // Clear any existing translation instances
        TranslatedResourceBundle.clearAllInstances()
        
        // Reset loading flags
        isConfigLoaded = false
        isTranslationsLoaded = false
        isGdprMappingsLoaded = false
        loadedTranslations = null
        
        // Reset state to Initializing
        updateManagerState(ConsentManagerState.Initializing)
        
        // Trigger config refetch
        scope.launch {
            fetchConfigAsync()
        }
        
        // Trigger translations refetch
        scope.launch {
            try {
                loadedTranslations = fetchTranslations(getLanguageCode())
                isTranslationsLoaded = true
                updateManagerStateIfReady()
            } catch (e: Exception) {
                DorrotroLogger.e("Error reloading translations", e)
                // Fall back to an empty translation bundle
                loadedTranslations = TranslatedResourceBundle.getInstance(
                    translations = emptyMap(),
                    languageCode = getLanguageCode()
                )
            }
        }
        
        // Trigger GDPR mappings refetch
        scope.launch {
            try {
                gdprCountryCache.updateCacheIfNeeded()
                val fetchedMappings = dorrotroPreferences.getGdprMappings()
                // A null result keeps the earlier cache and timestamp instead of clearing them.
                if (fetchedMappings != null) {
                    gdprMappingsCache = fetchedMappings
                    gdprMappingsLastFetched = dorrotroPreferences.getGdprMappingsLastFetched()
                }
                isGdprMappingsLoaded = true
                
                // Load consent expiration before updating manager state
                loadConsentExpiration()
                updateManagerStateIfReady()
                
                // Initialize IABTCF advertiser consent mode flag after manager is ready
                if (managerState.value.isReady()) {
                    updateIABTCFAdvertiserConsentMode()
                }
            } catch (e: Exception) {
                DorrotroLogger.e("Error refetching GDPR mappings", e)
            }
        }
    }

    /**
     * Returns false and does nothing when both IDs match the current ones. customerId and configId
     * throw if they were never set, because their getters use !!.
     */
    fun updateConfiguration(newCustomerId: String, newConfigId: String): Boolean {
        // Check if the IDs have changed
        if (newCustomerId == customerId && newConfigId == configId) {
            DorrotroLogger.d("Configuration IDs are already up to date")
            return false
        }

        DorrotroLogger.i("Updating configuration from $customerId/$configId to $newCustomerId/$newConfigId")

        // Update the IDs
        _customerId = newCustomerId
        _configId = newConfigId

        refetch()
        return true
    }

    /**
     * Reads the state tag written as an Int: 0 Uninitialized, 1 Initializing, 2 Ready, 3 Offline,
     * 4 Error. Tags 2 and 3 are followed by a Config, and tag 4 by a message and then a Config, so
     * the reads must keep this order.
     */
    private fun restoreStateFromParcel(parcel: Parcel) {
        val stateType = parcel.readInt()
        val restoredState = when (stateType) {
            0 -> ConsentManagerState.Uninitialized
            1 -> ConsentManagerState.Initializing
            2 -> {
                // A Ready state needs its Config; if the parcel holds none, the state falls back
                // to Uninitialized instead of Ready without a config.
                val config = parcel.readParcelable<Config>(Config::class.java.classLoader)
                if (config != null) {
                    this.config = config
                    ConsentManagerState.Ready(config)
                } else {
                    DorrotroLogger.w("Failed to restore config from parcel, falling back to Uninitialized")
                    ConsentManagerState.Uninitialized
                }
            }
            3 -> {
                val config = parcel.readParcelable<Config>(Config::class.java.classLoader)
                if (config != null) {
                    this.config = config
                    ConsentManagerState.Offline(config)
                } else {
                    ConsentManagerState.Uninitialized
                }
            }
            4 -> {
                val message = parcel.readString() ?: "Unknown error"
                val config = parcel.readParcelable<Config>(Config::class.java.classLoader)
                if (config != null) {
                    this.config = config
                }
                // Error keeps whatever Config was read, which may be null; the message defaults to
                // "Unknown error" when the string is null.
                ConsentManagerState.Error(RuntimeException(message), config)
            }
            else -> {
                DorrotroLogger.w("Unknown state type from parcel: $stateType")
                ConsentManagerState.Uninitialized
            }
        }

        updateManagerState(restoredState)
        DorrotroLogger.i("ConsentManager state restored from parcel: $restoredState")
        DorrotroLogger.d("ConsentManager _managerState.value after restoration: ${_managerState.value}")

        // Mark components as loaded if state is Ready
        if (restoredState.isReady()) {
            isConfigLoaded = true
            isTranslationsLoaded = true
            isGdprMappingsLoaded = true
            DorrotroLogger.i("Skipping re-initialization due to restored state")
        }
    }

}
