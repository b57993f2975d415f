package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Build
import android.os.Parcelable
import com.iabtcf.utils.BitSetIntIterable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.iab.TCData
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.repository.DorrotroRepositoryImpl
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.util.NetworkMonitor
import com.dorrotro.mobile_sdk.util.NetworkUtils
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.Utils
import com.dorrotro.mobile_sdk.util.createFallbackConfig
import com.dorrotro.mobile_sdk.util.isConfigUsable
import com.dorrotro.mobile_sdk.util.isIabSupported
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

class ConsentManager private constructor(builder: Builder) : Parcelable {

    companion object {
        /**
         * Volatile so the context written here is visible to threads that later rebuild the
         * manager from a Parcel.
         */
        @Volatile
        private var parcelableContext: Context? = null
    }

    val context: Context
    private var _customerId: String?
    private var _configId: String?
    private val consentingDomain: String?
    private val extUsrData: String
    private var _countryCode: String?
    private val shouldAutoShowDialog: Boolean
    private val autoShowConsentResultListener: ConsentDialog.OnConsentResultListener?
    private val dorrotroPreferences: DorrotroPreferences
    private val dorrotroRepository: DorrotroRepository
    private var languageCode: String
    private val _disclosures = MutableStateFlow<List<Disclosure>>(emptyList())
    val disclosures: StateFlow<List<Disclosure>> = _disclosures.asStateFlow()
    private val _isLoadingDisclosures = MutableStateFlow(false)
    val isLoadingDisclosures: StateFlow<Boolean> = _isLoadingDisclosures.asStateFlow()
    private val _disclosuresError = MutableStateFlow<String?>(null)
    val disclosuresError: StateFlow<String?> = _disclosuresError.asStateFlow()
    private val recordUsageMutex = Mutex()
    private val remoteConsentMutex = Mutex()
    /**
     * Set by checkRemoteConsent so that repeated state waits do not trigger a second remote check.
     */
    private var remoteConsentChecked = false
    /**
     * SupervisorJob keeps one failed launch (config, translations, mappings, disclosures) from
     * cancelling the others. All of them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var config: Config
    private var googleConsentModeCallback: GoogleConsentModeCallback? = null
    private val _managerState = MutableStateFlow<ConsentManagerState>(ConsentManagerState.Uninitialized)
    val managerState: StateFlow<ConsentManagerState> = _managerState.asStateFlow()
    /**
     * Captured during field initialization, before the init block runs, so the logged duration
     * covers the whole constructor.
     */
    private val initStartTime = System.currentTimeMillis()
    private val gdprCountryCache: GdprCountryCache
    private var isTranslationsLoaded = false
    private var loadedTranslations: TranslatedResourceBundle? = null
    private var isConfigLoaded = false
    private var isGdprMappingsLoaded = false

    init {
        this.context = builder.context
        _customerId = builder.customerId
        _configId = builder.configId
        this.consentingDomain = builder.consentingDomain
        // A null extUsrData becomes an empty string, so this field is never null.
        this.extUsrData = builder.extUsrData ?: ""
        _countryCode = builder.countryCode
        this.shouldAutoShowDialog = builder.shouldAutoShowDialog
        this.autoShowConsentResultListener = builder.autoShowConsentResultListener
        this.dorrotroPreferences = DorrotroPreferences.getInstance(context.applicationContext)
        this.dorrotroRepository = DorrotroRepositoryImpl(ServiceGenerator.getInstance())
        this.languageCode = builder.languageCode ?: Utils()
        this.googleConsentModeCallback = builder.googleConsentModeCallback

        DorrotroLogger.i("Initializing ConsentManager")

        // Store application context in companion object for Parcelable
        parcelableContext = context.applicationContext

        // Initialize country cache
        gdprCountryCache = GdprCountryCache.getInstance(
            context.applicationContext,
            ServiceGenerator.getInstance().getGdprMappingsApiService(),
            dorrotroPreferences
        )

        // Make sure NetworkMonitor is set up
        NetworkMonitor.getInstance(context).let { monitor ->
            monitor.setConsentManager(this)
            monitor.startMonitoring()
        }

        // A blank override counts as absent and falls back to Utils(), just as null does. This
        // replaces the value set earlier, which kept a blank string.
        languageCode = builder.languageCode?.takeIf { it.isNotBlank() } ?: Utils()
        DorrotroLogger.info("Final language code selected: $languageCode")

        // Disclosures load on their own and do not feed into managerState. Progress is shown
        // through isLoadingDisclosures and disclosuresError.
        scope.launch {
            getDisclosures()
        }

        // Handle cached config and config change detection
        val cachedConfig = dorrotroPreferences.getConfig()

        // Check if config has changed before doing anything else
        if (cachedConfig != null &&
            (cachedConfig.customerId != this.customerId ||
                    cachedConfig.configId != this.configId)) {

            // Config has changed - clear all caches
            DorrotroLogger.i("Config change detected (${cachedConfig.customerId}/${cachedConfig.configId} -> ${this.customerId}/${this.configId}), clearing caches")

            // Reset all translation and config caches
            TranslatedResourceBundle.clearAllInstances()
            // These flags must match the cleared TranslatedResourceBundle instances. A stale
            // `true` would report resources as loaded for the old customer or config.
            isTranslationsLoaded = false
            loadedTranslations = null
            isConfigLoaded = false
            isGdprMappingsLoaded = false
        }


        // Set after the cache comparison but before any loader runs. Loaders move the state
        // forward from Initializing.
        updateManagerState(ConsentManagerState.Initializing)

        // Use network check before making API calls
        scope.launch {
            try {
                // Network availability matters only when the cache is unusable: no network gives a
                // fallback config, network gives a fresh fetch.
                val isNetworkAvailable = NetworkUtils.isNetworkAvailable(context)

                // A cached config is reused only when it matches the current customer and config
                // IDs. The `!!` relies on isConfigUsable rejecting a null config.
                if (isConfigUsable(cachedConfig, customerId, configId)) {
                    config = cachedConfig!!
                    isConfigLoaded = true
                    DorrotroLogger.i("Using cached config")
                    updateManagerStateIfReady()
                } else if (!isNetworkAvailable) {
                    // Offline carries the fallback config, so `config` is initialized before the
                    // waiting coroutine reads it.
                    config = createFallbackConfig(customerId, configId, consentingDomain)
                    DorrotroLogger.i("Offline: using fallback config")
                    updateManagerState(ConsentManagerState.Offline(config))
                } else {
                    DorrotroLogger.i("Config expired or invalid, clearing caches and fetching fresh data")
                    // Clears caches again before a fresh fetch, so nothing from the expired config
                    // mixes with the new data.
                    TranslatedResourceBundle.clearAllInstances()
                    isTranslationsLoaded = false
                    loadedTranslations = null
                    isConfigLoaded = false
                    isGdprMappingsLoaded = false
                    fetchConfigAsync()
                }
            } catch (e: Exception) {
                // Any failure still installs a fallback config, so the Error state always comes
                // with a usable `config`.
                DorrotroLogger.e("Error during config initialization", e)
                config = createFallbackConfig(customerId, configId, consentingDomain)
                updateManagerState(ConsentManagerState.Error(e, config))
            }
        }

        // Load translations for the language
        scope.launch {
            try {
                loadedTranslations = fetchTranslations(languageCode)
                isTranslationsLoaded = true
                updateManagerStateIfReady()
            } catch (e: Exception) {
                DorrotroLogger.e("Error loading translations", e)
                // The bundle is replaced with an empty one so later lookups have an instance.
                // isTranslationsLoaded stays false, and updateManagerStateIfReady is not called
                // from this branch.
                loadedTranslations = TranslatedResourceBundle.getInstance(mapOf(), languageCode)
            }
        }

        // Initialize GDPR mappings asynchronously
        scope.launch {
            initializeGdprMappingsAsync()
        }




        // Blocks until the state is Ready, Error or Offline. Only then are config, translations
        // and GDPR mappings expected to be in place for TCF setup and the dialog.
        scope.launch {
            try {
                // Wait for all resources asynchronously
                managerState.first { state ->
                    state == ConsentManagerState.Ready ||
                            state is ConsentManagerState.Error ||
                            state is ConsentManagerState.Offline
                }

                // `config` is lateinit, so reading it before assignment throws. The Error and
                // Offline paths assign it before publishing their state; this guard covers any
                // other path into a terminal state.
                if (!::config.isInitialized) {
                    DorrotroLogger.e("Config not initialized after state became ready")
                    return@launch
                }

                // Now that all resources are available, initialize TCFStateManager
                val currentCountry = countryCode
                // Depends on both the resolved country and the config's IAB settings. Both are
                // read only after the wait above.
                val applicable = isTcfApplicable(currentCountry)
                val apiSupported = isIabSupported()

                DorrotroLogger.i("IAB TCF Applicable for country '$currentCountry': $applicable (IAB Enabled in config: ${config.iabEnabled})")
                DorrotroLogger.i("IAB API Support: $apiSupported (requires API 26+, current API: ${Build.VERSION.SDK_INT})")

                // Both conditions must hold. The log notes that IAB requires API 26 or higher.
                if (applicable && apiSupported) {
                    DorrotroLogger.i("TCF is applicable and API level supports IAB, initializing TCFStateManager.")

                    // Vendors that are not deleted and use legitimate interest or only special purposes
                    val nonDeletedVendors = config.iab.tcf.v2.vendors.values.filter { vendor ->
                        vendor.deletedDate == null && (vendor.legIntPurposes.isNotEmpty() ||
                                (vendor.purposes.isEmpty() && vendor.legIntPurposes.isEmpty() &&
                                        vendor.specialPurposes.isNotEmpty()))
                    }.map { vendor -> vendor.id }

                    // A fixed set of special feature IDs passed as opt-ins. The emptiness check
                    // below turns an empty list into null.
                    val specialFeatureOptIns = listOf(2, 7, 8, 9, 10, 11)
                    // The consent language is stored upper-cased, for example "en" becomes "EN".
                    val consentLanguage = languageCode.uppercase()
                    // Falls back to 1 when the vendor list has no version. The TCStateManager call
                    // below uses the same fallback, so both agree.
                    val vendorListVersion = config.iab.tcf.v2.vendorListVersion ?: 1

                    // Create TCData; empty lists are passed as null
                    val tcData = TCData(
                        2,
                        Instant.now(),
                        Instant.now(),
                        0,
                        1,
                        0,
                        consentLanguage,
                        vendorListVersion,
                        BitSetIntIterable.newBuilder().build(),
                        BitSetIntIterable.newBuilder().build(),
                        5,
                        true,
                        null,
                        null,
                        if (specialFeatureOptIns.isNotEmpty()) BitSetIntIterable.from(specialFeatureOptIns.toSet()) else null,
                        null,
                        null,
                        if (nonDeletedVendors.isNotEmpty()) BitSetIntIterable.from(nonDeletedVendors.toSet()) else null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        emptyList(),
                        null
                    )

                    // Initialize with the created TCData
                    val newManager = TCStateManager(
                        context.applicationContext,
                        tcData,
                        config.iab.tcf.v2.vendors,
                        config.iab.tcf.v2.vendorListVersion ?: 1
                    )

                    // A manager is installed only when TCF applies and the API level supports it.
                    // Otherwise no TCF state is set.
                    setTcfStateManager(newManager)
                } else {
                    if (!applicable) {
                        DorrotroLogger.i("TCF is not applicable, TCFStateManager will not be initialized.")
                    }
                    if (!apiSupported) {
                        DorrotroLogger.w("IAB functionality is not supported on API level ${Build.VERSION.SDK_INT}. IAB requires API 26 or higher.")
                    }
                }

                // Remote consent is checked at most once per instance, tracked by
                // remoteConsentChecked.
                if (config.remoteConsent && !remoteConsentChecked) {
                    checkRemoteConsent()
                }
                updateIABTCFAdvertiserConsentMode()
                
                // If user has already consented, ensure Google CM is updated with stored preferences
                if (dorrotroPreferences.didUserConsent()) {
                    // Replays previously stored categories so the Google Consent Mode callback
                    // reflects an earlier consent without showing the dialog again.
                    val storedCategories = dorrotroPreferences.getConsentedToCategories()
                    triggerGoogleConsentUpdate(storedCategories.toSet())
                }

                // Use Dispatchers.Main for UI operations
                withContext(Dispatchers.Main) {
                    // The dialog is UI work, so it must run on the main thread. The context passed
                    // is the one from the Builder, which holds the application context.
                    if (this@ConsentManager.shouldAutoShowDialog) {
                        showConsentBottomSheet(
                            activity = this@ConsentManager.context,
                            listener = this@ConsentManager.autoShowConsentResultListener
                        )
                    } else {
                        DorrotroLogger.i("Auto-show consent dialog is disabled.")
                    }
                } // End of withContext(Dispatchers.Main)

            } catch (e: Exception) {
                DorrotroLogger.e("Failed to initialize UI manager or show dialog post-await", e)
            }
        }

        // Runs on the constructing thread while the launched coroutines proceed concurrently.
        recordUsage()
        // This measures only the synchronous constructor. The launched loads are usually still
        // running when it is logged.
        val initDuration = System.currentTimeMillis() - initStartTime
        DorrotroLogger.i("ConsentManager initialized in ${initDuration}ms")
    }

    class Builder {
        /**
         * Must be set through with() before build(). Otherwise reading it in the constructor
         * throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
        internal var configId: String? = null
        internal var customerId: String? = null
        internal var consentingDomain: String? = null
        internal var extUsrData: String? = null
        internal var languageCode: String? = null // Allows developer override
        internal var countryCode: String? = null
        /**
         * The dialog auto-shows unless autoShowDialog(false) is called.
         */
        internal var shouldAutoShowDialog: Boolean = true
        internal var autoShowConsentResultListener: ConsentDialog.OnConsentResultListener? = null // Default to null
        internal var googleConsentModeCallback: GoogleConsentModeCallback? = null // Google Consent Mode callback


        fun with(context: Context): Builder {
            // Only the application context is kept, so the manager never holds an Activity past
            // its lifetime.
            this.context = context.applicationContext // Ensure use of application context
            return this
        }

        fun configId(configId: String?): Builder {
            this.configId = configId
            return this
        }

        fun customerId(customerId: String?): Builder {
            this.customerId = customerId
            return this
        }

        fun consentingDomain(consentingDomain: String?): Builder {
            this.consentingDomain = consentingDomain
            return this
        }

        fun extUsrData(extUsrData: String?): Builder {
            this.extUsrData = extUsrData
            return this
        }

        fun countryCode(countryCode: String?): Builder {
            this.countryCode = countryCode
            return this
        }

        fun languageCode(languageCode: String?): Builder {
            this.languageCode = languageCode
            return this
        }

        /**
         * Set whether the consent dialog should automatically show upon initialization.
         * Defaults to true.
         */
        fun autoShowDialog(show: Boolean): Builder {
            this.shouldAutoShowDialog = show
            return this
        }

        fun onConsentResult(listener: ConsentDialog.OnConsentResultListener): Builder {
            this.autoShowConsentResultListener = listener
            return this
        }

        fun googleConsentModeCallback(callback: GoogleConsentModeCallback?): Builder {
            this.googleConsentModeCallback = callback
            return this
        }

        fun build(): ConsentManager {
            return ConsentManager(this)
        }
    }
}
