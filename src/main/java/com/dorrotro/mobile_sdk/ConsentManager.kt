package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import com.iabtcf.utils.BitSetIntIterable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.model.GoogleConsentModeMapper
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.iab.TCData
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.iab.decodeTCString
import com.dorrotro.mobile_sdk.iab.legitimateInterestPurposeIds
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.repository.DorrotroRepositoryImpl
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.NetworkMonitor
import com.dorrotro.mobile_sdk.util.NetworkUtils
import com.dorrotro.mobile_sdk.util.configureLocalizationMap
import com.dorrotro.mobile_sdk.util.consentingPlatform
import com.dorrotro.mobile_sdk.util.createFallbackConfig
import com.dorrotro.mobile_sdk.util.getCurrentLanguageCode
import com.dorrotro.mobile_sdk.util.isConfigUsable
import com.dorrotro.mobile_sdk.util.isIabSupported
import com.dorrotro.mobile_sdk.workers.ConsentRecordWorker
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Headers
import org.json.JSONObject

/**
 * Consent state is held in mutable StateFlows and plain vars; the CoroutineScope and Mutexes
 * cannot be written to a Parcel, so they are always recreated rather than restored.
 */
class ConsentManager private constructor(builder: Builder) : Parcelable {

    // Parcelable support
    constructor(parcel: Parcel) : this(
        parcel,
        Builder(parcelableContext ?: throw IllegalStateException("ConsentManager must be initialized before parceling"))
            .setCustomerId(parcel.readString() ?: "")
            .setConfigId(parcel.readString() ?: "")
            .setConsentingDomain(parcel.readString() ?: "")
            .setExtUsrData(parcel.readString())
            .setCountryCode(parcel.readString())
            .setLanguageCode(parcel.readString()),
        // variantOverride is written before the auto-show byte, so it is read here, ahead of the
        // byte that the next constructor reads.
        parcel.readString()
    )

    private constructor(parcel: Parcel, builder: Builder, variantOverride: String?) : this(
        builder
            .setShouldAutoShowDialog(parcel.readByte() != 0.toByte())
            .setGoogleConsentModeCallback(null)
    ) {
        // Restore other values after construction
        this.variantOverride = variantOverride

        // Values must be read in the same order and count as they were written to the parcel, so
        // restoreStateFromParcel has to come after variantOverride, and any change to the write
        // side must be mirrored here.
        restoreStateFromParcel(parcel)
    }

    /**
     * listenerMap lives in the companion, so it is shared by every ConsentManager instance. Its
     * entries outlive any single one and are kept until removed.
     */
    companion object CREATOR : Parcelable.Creator<ConsentManager> {
        /**
         * Map key for the fallback entry, used when a country code has no mapping of its own.
         */
        private const val DEFAULT_GDPR_COUNTRY_KEY = "defaults"
        /**
         * Cached GDPR country mappings stay valid for one day: 24 h × 60 min × 60 s × 1000 ms =
         * 86,400,000 ms.
         */
        private const val GDPR_CACHE_DURATION_MS = 86400000L
        /**
         * Volatile so a Context set on one thread is seen by the thread that later rebuilds the
         * manager from a Parcel.
         */
        @Volatile
        private var parcelableContext: Context? = null
        /**
         * A plain mutable map with no locking; reads and writes from several threads need outside
         * synchronization.
         */
        private val listenerMap = mutableMapOf<String, OnConsentStoredListener>()
        /**
         * Region-specific tags such as "en-gb" sit beside their base language "en", so a lookup
         * can try the full tag and then fall back to the base.
         */
        val SUPPORTED_LOCALES_SET = setOf(
            "af", "ar", "bg", "ca", "cs", "da", "de-at", "de", "el", "en-au", "en-ca",
            "en-gb", "en", "es-mx", "es", "et", "fa", "fi", "fr-ca", "fr", "gd", "he", "hi", "hr",
            "hu", "hy", "id", "is", "it", "ja", "kk", "ko", "lt", "lv", "mi", "ms", "nb",
            "nl-be", "nl", "nn", "no", "pl", "pt-br", "pt", "ro", "ru", "sk", "sl", "sq",
            "sr", "sv", "th", "tl", "tr", "uk", "vi", "zh-hk", "zh-tw", "zh", "zu"
        )

        /**
         * Storing again under an existing id replaces the earlier listener.
         */
        internal fun storeListenerTemporarily(id: String, listener: OnConsentStoredListener) {
            listenerMap[id] = listener
        }

        /**
         * Each entry can be retrieved once. A second call with the same id, or an unknown id,
         * returns null.
         */
        internal fun retrieveAndRemoveListener(id: String): OnConsentStoredListener? {
            return listenerMap.remove(id)
        }

        override fun createFromParcel(parcel: Parcel): ConsentManager {
            return ConsentManager(parcel)
        }

        /**
         * The array is filled with nulls, as Parcelable.Creator expects.
         */
        override fun newArray(size: Int): Array<ConsentManager?> {
            return arrayOfNulls(size)
        }

        /**
         * Sets whether debug logging should be enabled.
         *
         * @param enabled true to enable debug logging, false to disable
         */
        @JvmStatic
        fun setDebugLoggingEnabled(enabled: Boolean) {
            DorrotroLogger.isDebugLoggingEnabled = enabled
        }

        /**
         * Returns whether debug logging is currently enabled.
         *
         * @return true if debug logging is enabled, false otherwise
         */
        @JvmStatic
        fun isDebugLoggingEnabled(): Boolean {
            return DorrotroLogger.isDebugLoggingEnabled
        }

        /**
         * Returns the set of supported language codes for the consent dialog.
         *
         * Use these values with [Builder.setLanguageCode].
         */
        @JvmStatic
        fun getSupportedLocales(): Set<String> = SUPPORTED_LOCALES_SET
    }

    lateinit var config: Config
    private var configFetchCallback: ((Boolean) -> Unit)? = null
    internal var internalUiManager: DorrotroUiManager? = null

    /**
     * Sets a TCStateManager for IAB TCF support.
     *
     * When a loaded configuration changes the IAB vendor list, the TCStateManager
     * is reinitialized with the new vendors.
     */
    var tcfStateManager: TCStateManager? = null

    /**
     * SupervisorJob keeps one failed launch (config, translations, mappings, disclosures) from
     * cancelling the others. All of them run on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val context: Context
    private var _customerId: String?
    private var _configId: String?
    val customerId: String get() = _customerId!!
    val configId: String get() = _configId!!
    val consentingDomain: String
    private val extUsrData: String
    private var _countryCode: String?  // Optional country override provided by user
    private val shouldAutoShowDialog: Boolean
    private val autoShowConsentResultListener: ConsentDialog.OnConsentResultListener?
    private val dorrotroPreferences: DorrotroPreferences
    private val dorrotroRepository: DorrotroRepository
    var languageCode: String

    // Consent expiration for the current country, in seconds
    private var consentExpirationSeconds: Long? = null

    /**
     * Only the read-only StateFlow views below are exposed to collectors, so only this class can
     * change the values.
     */
    private val _disclosures = MutableStateFlow<List<Disclosure>>(emptyList())
    val disclosures: StateFlow<List<Disclosure>> = _disclosures.asStateFlow()
    private val _isLoadingDisclosures = MutableStateFlow(false)
    val isLoadingDisclosures: StateFlow<Boolean> = _isLoadingDisclosures.asStateFlow()
    private val _disclosuresError = MutableStateFlow<String?>(null)
    val disclosuresError: StateFlow<String?> = _disclosuresError.asStateFlow()
    private var isRecordingUsage = false
    /**
     * Set by checkRemoteConsent so that repeated state waits do not trigger a second remote check.
     */
    private var remoteConsentChecked = false
    /**
     * A Mutex per task, so a usage record and a remote consent check can run at once while each
     * stays single-flight.
     */
    private val recordUsageMutex = Mutex()
    private val remoteConsentMutex = Mutex()

    private var gdprMappingsCache: Map<String, GdprCountryInfo>? = null
    /**
     * Zero means never fetched, so the first age check always finds the cache expired.
     */
    private var gdprMappingsLastFetched: Long = 0

    /**
     * Optional override for the consent variant ID to use.
     */
    var variantOverride: String? = null

    // Overrides consentExpirationSeconds when set
    private var testingModeExpirationSeconds: Int? = builder.testingModeExpirationSeconds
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

    /**
     * Provides access to loaded translations for UI components.
     * Returns null if translations haven't been loaded yet.
     */
    internal var loadedTranslations: TranslatedResourceBundle? = null
        private set

    private var isConfigLoaded = false
    private var isGdprMappingsLoaded = false

    init {
        this.context = builder.context
        _customerId = builder.customerId
        _configId = builder.configId
        this.consentingDomain = builder.consentingDomain ?: ""
        // A null extUsrData becomes an empty string, so this field is never null.
        this.extUsrData = builder.extUsrData ?: ""
        _countryCode = builder.countryCode
        this.shouldAutoShowDialog = builder.shouldAutoShowDialog
        this.autoShowConsentResultListener = builder.autoShowConsentResultListener
        this.dorrotroPreferences = DorrotroPreferences.getInstance(context.applicationContext)
        this.dorrotroRepository = DorrotroRepositoryImpl(ServiceGenerator.getInstance())
        this.languageCode = builder.languageCode ?: getCurrentLanguageCode()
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

        // A blank override counts as absent and falls back to getCurrentLanguageCode(), just as
        // null does. This replaces the value set earlier, which kept a blank string.
        languageCode = builder.languageCode?.takeIf { it.isNotBlank() } ?: getCurrentLanguageCode()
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
                managerState.first { isShowDialogReady(it) }

                // `config` is lateinit, so reading it before assignment throws. The Error and
                // Offline paths assign it before publishing their state; this guard covers any
                // other path into a terminal state.
                if (!::config.isInitialized) {
                    DorrotroLogger.e("Config not initialized after state became ready")
                    return@launch
                }

                // Now that all resources are available, initialize TCFStateManager
                val currentCountry = getCountryCode()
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
                        // Legitimate interest starts on for the purposes that allow it; the
                        // emptiness check turns an empty list into null.
                        if (legitimateInterestPurposeIds.isNotEmpty()) BitSetIntIterable.from(legitimateInterestPurposeIds.toSet()) else null,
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
                    tcfStateManager = newManager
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

    // Suspend version for use in suspend contexts
    suspend fun isReady(): Boolean = managerState.value.isReady()

    /**
     * Returns a config that can always be accessed, even during initialization.
     * If no config is available yet, a fallback configuration is created and stored.
     */
    val safeConfig: Config
        get() = _managerState.value.getConfigOrNull() ?: if (::config.isInitialized) config else {
            // The fallback is stored in config, so later reads through this getter return that
            // same fallback until a fetch replaces it.
            DorrotroLogger.w("Config accessed before initialization, using fallback config")
            createFallbackConfig(customerId, configId, consentingDomain).also { 
                config = it 
            }
        }

    /**
     * Updates the manager state and logs the state change
     */
    private fun updateManagerState(newState: ConsentManagerState) {
        val previousState = _managerState.value
        _managerState.value = newState

        // Names are compared rather than the states themselves, so Ready to Ready with a different
        // config logs nothing and skips the vendor check below.
        val prevStateName = when (previousState) {
            is ConsentManagerState.Uninitialized -> "Uninitialized"
            is ConsentManagerState.Initializing -> "Initializing"
            is ConsentManagerState.Ready -> "Ready"
            is ConsentManagerState.Offline -> "Offline"
            is ConsentManagerState.Error -> "Error"
        }
        val newStateName = when (newState) {
            is ConsentManagerState.Uninitialized -> "Uninitialized"
            is ConsentManagerState.Initializing -> "Initializing"
            is ConsentManagerState.Ready -> "Ready"
            is ConsentManagerState.Offline -> "Offline"
            is ConsentManagerState.Error -> "Error"
        }

        // Log state transitions for debugging
        if (prevStateName != newStateName) {
            DorrotroLogger.i("ConsentManager state changed: $prevStateName → $newStateName")
            when (newState) {
                is ConsentManagerState.Ready -> {
                    val readyTime = System.currentTimeMillis() - initStartTime
                    DorrotroLogger.i("SDK Ready: config=${newState.config.configId}, time=${readyTime}ms")

                    // Reinitialize TCStateManager with new vendor list if it exists
                    if (tcfStateManager != null && newState.config.iab?.tcf?.v2?.vendors?.isNotEmpty() == true) {
                        // With no earlier Ready state the old set is empty, so the first Ready
                        // with a non-empty vendor map always reinitializes the TCStateManager.
                        val oldVendorIds = (previousState as? ConsentManagerState.Ready)?.config?.iab?.tcf?.v2?.vendors?.keys ?: emptySet()
                        val newVendorIds = newState.config.iab.tcf.v2.vendors.keys

                        // Only a change in vendor IDs triggers reinitialization. A new config that
                        // keeps the same keys but changes vendor details leaves the TCStateManager
                        // as it was.
                        if (oldVendorIds != newVendorIds) {
                            DorrotroLogger.i("IAB vendor list changed, reinitializing TCStateManager")
                            // Reinitializing is skipped below the API level isIabSupported
                            // requires; the log line reports the current SDK_INT.
                            if (isIabSupported()) {
                                tcfStateManager?.reinitialize(newState.config.iab.tcf.v2.vendors)
                            } else {
                                DorrotroLogger.w("Cannot reinitialize TCStateManager - IAB requires API 26 or higher (current: ${Build.VERSION.SDK_INT})")
                            }
                        }
                    }
                }

                is ConsentManagerState.Offline -> {
                    DorrotroLogger.w("SDK Offline: using fallback config=${newState.fallbackConfig.configId}")
                }

                is ConsentManagerState.Error -> {
                    DorrotroLogger.e("SDK Error: ${newState.error.message}, fallback=${newState.fallbackConfig?.configId}")
                }

                else -> Unit
            }
        }
    }

    /**
     * Checks if all components are loaded and updates the manager state accordingly
     */
    private fun updateManagerStateIfReady() {
        // Ready needs config, translations and GDPR mappings all loaded, so whichever load
        // finishes last flips the state. The isInitialized check guards the lateinit read in the
        // Ready constructor.
        if (isConfigLoaded && isTranslationsLoaded && isGdprMappingsLoaded && ::config.isInitialized) {
            updateManagerState(ConsentManagerState.Ready(config))

            // If auto-show dialog is enabled and we have a FragmentActivity context, show it
            if (shouldAutoShowDialog && context is FragmentActivity) {
                checkAndShowAutoDialog()
            }
        }
    }

    /**
     * Shows the consent dialog automatically if the user hasn't consented yet
     */
    private fun checkAndShowAutoDialog() {
        // UI work has to run on the main thread. The scope's default is IO.
        scope.launch(Dispatchers.Main) {
            try {
                // Create UI manager if needed
                if (internalUiManager == null) {
                    val activity = context as? FragmentActivity
                    if (activity == null) {
                        DorrotroLogger.w("Cannot auto-show dialog: Context is not FragmentActivity (${context.javaClass.simpleName})")
                        // Returns only from the coroutine; the manager state has already been set
                        // to Ready.
                        return@launch
                    }

                    internalUiManager = DorrotroUiManager.getInstance(context, activity.supportFragmentManager, this@ConsentManager)
                }

                // Check if user has already consented or dialog shown this session
                val hasShownInitialDialog = dorrotroPreferences.hasShownInitialDialog()
                // Read before clearExpiredConsent runs, so expired consent is still treated
                // according to what hasUserConsented reports at this moment.
                val hasUserConsented = hasUserConsented()

                // Auto-show if user hasn't consented
                if (!hasUserConsented) {
                    // Check if consent has expired before showing
                    val consentExpired = clearExpiredConsent()
                    DorrotroLogger.i("Auto-showing consent dialog: consent ${if (consentExpired) "expired" else "required"}")

                    // Set up internal listener to forward the dialog result
                    autoShowConsentResultListener?.let { listener ->
                        internalUiManager?.setOnConsentStoredListener(
                            object : OnConsentStoredListener() {
                                override fun onSuccess(categories: Set<Category>) {
                                    AutoDialogConsentListener(listener).onSuccess(categories)
                                }

                                // Failures are only logged; the auto-show listener is not told
                                // about them.
                                override fun onFailure(throwable: Throwable) {
                                    DorrotroLogger.e("Failed to store consent from auto-shown dialog", throwable)
                                }
                            }
                        )
                    }

                    internalUiManager?.showConsentDialog(DisplayMode.DIALOG)
                }
            } catch (e: Exception) {
                DorrotroLogger.e("Error checking/showing auto dialog", e)
            }
        }
    }

    private suspend fun fetchConfigAsync() {
        try {
            DorrotroLogger.d("Fetching config for $_customerId/$_configId")

            val response = dorrotroRepository.fetchConfigSync(customerId, configId)

            // The body is read twice; the null check here is what makes the !! on the next line
            // hold.
            if (response.isSuccessful && response.body() != null) {
                val config = response.body()!!
                DorrotroLogger.d("Config fetched successfully, processing headers")

                // Headers are processed before lastTimeSync is stamped and the config is cached,
                // so the stored copy already reflects them.
                processConfigHeaders(response.headers(), config)

                config.lastTimeSync = System.currentTimeMillis()
                dorrotroPreferences.setConfig(config)

                // The local config shadows the property, so this.config is needed to assign the
                // field.
                this.config = config
                isConfigLoaded = true

                DorrotroLogger.i("Successfully fetched and cached config")
                // The callback fires before the state update, so at this point managerState may
                // still not be Ready.
                configFetchCallback?.invoke(true)
                updateManagerStateIfReady()
            } else {
                // Thrown to reach the shared fallback path below. A failed HTTP response and an
                // exception are handled the same way.
                throw Exception("Failed to fetch config: ${response.code()} ${response.message()}")
            }
        } catch (e: Exception) {
            DorrotroLogger.e("Error fetching config", e)
            // Use fallback config
            val fallbackConfig = createFallbackConfig(customerId, configId, consentingDomain)
            // isConfigLoaded stays false, so a later translations or mappings load cannot move the
            // state to Ready with this fallback config.
            this.config = fallbackConfig
            updateManagerState(ConsentManagerState.Error(e, fallbackConfig))
        }
    }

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

    // Enables IABTCF advertiser consent mode when TCF applies and Google Consent Mode is on.
    private suspend fun updateIABTCFAdvertiserConsentMode() {
        try {
            val cc = getCountryCode()
            val tcfApplicable = isTcfApplicable(cc)
            val googleConsentEnabled = getCurrentConfig().googleConsent
            // Advertiser consent mode needs both TCF to apply for the country and Google Consent
            // Mode to be on in config; otherwise false is stored.
            val enableAdvertiserConsentMode = tcfApplicable && googleConsentEnabled

            // The flag is written on every call, so it is set back to false when either condition
            // stops holding.
            dorrotroPreferences.setIABTCFAdvertiserConsentMode(enableAdvertiserConsentMode)

            if (enableAdvertiserConsentMode) {
                DorrotroLogger.i("IAB TCF Advertiser Consent Mode enabled")
            }
        } catch (e: Exception) {
            // Failures are only logged, and the stored flag keeps its previous value.
            DorrotroLogger.e("Error updating IABTCF_EnableAdvertiserConsentMode", e)
        }
    }

    /**
     * Clears all consent preferences in the background.
     */
    fun clearConsent() {
        scope.launch(Dispatchers.IO) {
            try {
                clearConsentSuspend()
            } catch (e: Exception) {
                DorrotroLogger.e("Error clearing consent", e)
            }
        }
    }

    /**
     * Clear consent if it has expired
     * 
     * Only clears consent when there's a stored record that has expired:
     * - Consent given -> expires -> clear -> re-prompt
     * 
     * First-time users: No stored consent -> no clearing
     * 
     * @return true if consent was cleared and refresh should be triggered
     */
    fun clearExpiredConsent(): Boolean {
        // Only check if user had previously consented
        // This ensures first-time users never get cleared preferences
        if (!dorrotroPreferences.didUserConsent()) {
            return false // Never consented = first time user, don't clear
        }
        
        // If consent has expired, clear it
        val hasExpired = !hasUserConsented()
        // This point is reached only when a consent flag is stored, so a false result from
        // hasUserConsented here can only mean the record is stale.
        if (hasExpired) {
            DorrotroLogger.i("Clearing expired consent")
            // clearConsent runs on a background coroutine, so the preferences may still hold the
            // old consent when this returns true.
            clearConsent()
            return true
        }
        
        return false
    }

    /**
     * Wipes ALL Dorrotro SharedPreferences and in-memory caches for a complete debugging reset.
     * This includes:
     * - DorrotroPreferences (SharedPreferences)
     * - Translations (TranslatedResourceBundle cache)
     * - Config loaded state
     * - GDPR country mappings loaded state
     * 
     * Use with caution - this will reset the SDK to factory state.
     */
    fun clearPreferencesForDebug() {
        DorrotroLogger.w("[DEBUG] Clearing all Dorrotro SharedPreferences and caches.")

        // 1. Dismiss any visible UI
        internalUiManager?.dismissAllUi()

        // 2. Wipe DorrotroPreferences SharedPreferences
        val sharedPrefs = context.getSharedPreferences("DorrotroPreferences", Context.MODE_PRIVATE)
        // This wipes the whole "DorrotroPreferences" file, including the consent flag and timestamp,
        // not only the keys this class reads.
        sharedPrefs.edit().apply {
            clear()
            apply()
        }

        // 3. Clear cached country code
        _countryCode = null

        // 4. Clear TC String state
        if (isIabActive()) {
            // Reinitialize without seeding (effectively wipes state)
            tcfStateManager?.reinitialize(emptyMap())
        }

        // 5. Clear all in-memory caches

        // Clear ALL TranslatedResourceBundle instances (all languages)
        TranslatedResourceBundle.clearAllInstances()

        // Clear ConsentManager config cache
        isConfigLoaded = false

        // Clear translations
        isTranslationsLoaded = false

        // Clear GDPR country mappings state
        isGdprMappingsLoaded = false

        loadedTranslations = null

        // 6. re-initialize
        DorrotroLogger.i("Reinitializing SDK after debug preferences clear")
        // The loaded flags and cached translations are reset above before refetching, so the
        // reload does not reuse state from before the wipe.
        refetch()
    }

    /**
     * Load consent expiration for current country
     */
    private suspend fun loadConsentExpiration() {
        try {
            // Country falls back from the resolved code to the stored preference, and then to
            // "US", so an expiration lookup is always attempted.
            val countryCode = getCountryCode() ?: dorrotroPreferences.getCountry() ?: "US"
            
            consentExpirationSeconds = gdprCountryCache.getConsentExpiration(countryCode)
            
            DorrotroLogger.i("Consent expiration for $countryCode: ${consentExpirationSeconds}s")
        } catch (e: Exception) {
            // On failure the previous expiration value is kept, and if it was never loaded
            // hasUserConsented treats consent as non-expiring.
            DorrotroLogger.e("Error loading consent expiration", e)
        }
    }

    /**
     * Check if user has a valid (non-expired) consent record
     * 
     * Returns true if:
     * - User has consented AND
     * - Either consent hasn't expired OR expiration is disabled (0/null)
     *   OR no consent timestamp is stored
     * 
     * Returns false if:
     * - User hasn't consented OR
     * - Consent has expired (older than the expiration in seconds)
     * 
     * @return true if valid consent exists, false otherwise
     */
    fun hasUserConsented(): Boolean {
        if (!dorrotroPreferences.didUserConsent()) return false
        
        // Use testing mode expiration if set, otherwise use country-specific expiration
        val expirationSeconds = testingModeExpirationSeconds?.toLong() ?: consentExpirationSeconds
        
        // If expiration is disabled or not set, consent is always valid
        if (expirationSeconds == null || expirationSeconds <= 0) {
            return true
        }
        
        // Without a stored timestamp expiry can't be checked, so consent stays valid
        val savedTimestamp = dorrotroPreferences.getConsentTimestamp()
        // A non-positive timestamp means none was stored, so expiry cannot be measured and consent
        // stays valid rather than forcing a re-prompt.
        if (savedTimestamp <= 0) return true
        
        val currentTime = System.currentTimeMillis()
        val consentAge = currentTime - savedTimestamp
        // Seconds are converted to milliseconds to match System.currentTimeMillis(); 31536000 s
        // becomes 31536000000 ms, which fits in a Long.
        val expirationMs = expirationSeconds * 1000L
        
        // Strictly greater than, so consent aged exactly the limit is still valid. A stored
        // timestamp later than the current clock gives a negative age and never expires.
        val isExpired = consentAge > expirationMs
        
        if (isExpired) {
            val testingNote = if (testingModeExpirationSeconds != null) " (TEST MODE)" else ""
            DorrotroLogger.d("Consent has expired$testingNote (age: ${consentAge / 1000}s, limit: ${expirationSeconds}s)")
        }
        
        return !isExpired
    }

    /**
     * Returns the consent expiration in seconds, preferring the testing mode value when set.
     */
    fun getConsentExpirationSeconds(): Long? {
        return testingModeExpirationSeconds?.toLong() ?: consentExpirationSeconds
    }

    /**
     * Same as [hasUserConsented].
     */
    fun hasConsentRecord(): Boolean {
        return hasUserConsented()
    }

    /**
     * Set consent expiration testing mode (debug builds only)
     * 
     * This build does not support it and always throws.
     * 
     * @param expirationSeconds Number of seconds for consent to expire, or null to use real config
     * @throws UnsupportedOperationException always
     */
    fun setConsentExpirationTestingMode_debugOnly(expirationSeconds: Int?) {
        throw UnsupportedOperationException("Consent expiration testing mode is only available in debug builds")
    }

    /**
     * Get the value of consented categories.
     * Returns only [Category.Essential] if no valid consent exists.
     * 
     * @return A set of consented categories
     */
    fun getConsentedCategories(): Set<Category> {
        // Expired or missing consent falls back to Essential only, even if categories are still
        // stored.
        if (!hasUserConsented()) {
            // If no consent, essential cookies are always allowed.
            return setOf(Category.Essential)
        }
        return dorrotroPreferences.getConsentedToCategories().toSet()
    }

    /**
     * Sets the Google Consent Mode callback to receive consent state updates.
     * Optional - only needed if implementing Google Consent Mode.
     *
     * If consent already exists, the callback is triggered immediately.
     *
     * @param callback The callback implementation to handle Google consent updates
     */
    fun setGoogleConsentModeCallback(callback: GoogleConsentModeCallback?) {
        googleConsentModeCallback = callback

        // Warn if callback is set but Google Consent Mode is not enabled in config
        if (callback != null && !getCurrentConfig().googleConsent) {
            DorrotroLogger.w("Google Consent Mode callback set but config.googleConsent is false. " +
                "The callback will not be triggered until Google Consent Mode is enabled in your configuration.")
        }

        // If callback is set and we already have consent, trigger immediately
        if (callback != null && dorrotroPreferences.didUserConsent()) {
            // Categories are read on the calling thread before the launch, so the update uses the
            // state at registration time.
            val consentedCategories = dorrotroPreferences.getConsentedToCategories()
            scope.launch {
                triggerGoogleConsentUpdate(consentedCategories.toSet())
            }
        }
    }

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
                loadedTranslations = fetchTranslations(languageCode)
                isTranslationsLoaded = true
                updateManagerStateIfReady()
            } catch (e: Exception) {
                DorrotroLogger.e("Error reloading translations", e)
                // Fall back to an empty translation bundle
                loadedTranslations = TranslatedResourceBundle.getInstance(
                    dynamicTranslations = emptyMap(),
                    locale = languageCode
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

    /**
     * Get the current configuration if available, or a fallback if not.
     * This method will not block or wait for initialization to complete.
     *
     * Prefer [awaitConfig] in suspending code.
     *
     * @return The current Config or a fallback if not yet available
     */
    fun getCurrentConfig(): Config {
        val state = _managerState.value

        // 1. Return config if available
        state.getConfigOrNull()?.let { return it }

        // 2. If not ready/loaded, log warning
        DorrotroLogger.w("getCurrentConfig() called before ConsentManager is ready (state: $state). Using fallback config.")

        // 3. Create fallback
        val fallback = createFallbackConfig(customerId, configId, consentingDomain)

        // 4. Set fallback if config is not set yet
        if (!::config.isInitialized) {
            config = fallback
        }

        return fallback
    }

    /**
     * Suspend until the ConsentManager has finished initialization and return its [Config].
     *
     * Use this from suspending code when you need the authoritative config.
     *
     * - If the manager is already in [ConsentManagerState.Ready] / [ConsentManagerState.Offline] / [ConsentManagerState.Error],
     *   this returns immediately.
     * - If initialization is still in progress, this suspends until the init job completes.
     */
    suspend fun awaitConfig(): Config {
        // Initializing and Uninitialized are the only states that keep this suspended; Ready,
        // Offline and Error all resume it, so the first settled state wins even if it holds no
        // config.
        val state = managerState.first { isAwaitConfigReady(it) }
        state.getConfigOrNull()?.let { return it }

        // Fallback
        DorrotroLogger.e("Failed to obtain config after initialization (state: $state). Using fallback config.")
        val fallback = createFallbackConfig(customerId, configId, consentingDomain)
        if (!::config.isInitialized) {
            config = fallback
        }
        return fallback
    }

    private fun processConfigHeaders(headers: Headers, config: Config) {
        // Process country header - only update if server explicitly provides a new value
        headers["x-dorrotro-country"]?.let { newCountry ->
            DorrotroLogger.d("Received country from server: $newCountry (was: ${dorrotroPreferences.getCountry()})")
            // The country header is written both to preferences and to the passed config, so later
            // calls to getCountryCode see the server value whenever no override is set.
            dorrotroPreferences.setCountry(newCountry)
            config.country = newCountry
        }

        // Process region header - only update if server provides it
        if (headers.names().contains("x-dorrotro-region")) {
            val newRegion = headers["x-dorrotro-region"] ?: ""
            DorrotroLogger.d("Received region from server: $newRegion (was: ${dorrotroPreferences.getRegion()})")
            dorrotroPreferences.setRegion(newRegion)
            config.region = newRegion
        }

        // Process variant header - only update if server provides it
        headers["x-dorrotro-variant"]?.let { newVariant ->
            DorrotroLogger.d("Received variant from server: $newVariant")
            dorrotroPreferences.setVariant(newVariant)
            config.variant = newVariant
        }
    }

    /**
     * Get the current country code
     * Priority: 1) Override (_countryCode), 2) Stored country from API, 3) System locale
     */
    // This is country CODE (ie. US, or GB), not language.
    fun getCountryCode(): String {
        // User-provided country code takes highest priority
        val countryCode = _countryCode ?: (dorrotroPreferences.getCountry() ?: Locale.getDefault().country)
        DorrotroLogger.d("getCountryCode: $_countryCode (override) / ${dorrotroPreferences.getCountry()} (stored) / ${Locale.getDefault().country} (locale) = $countryCode")
        return countryCode
    }

    /**
     * Get the current variant from preferences
     */
    fun getVariant(): String? {
        return dorrotroPreferences.getVariant()
    }

    /**
     * Get the current region from preferences
     */
    fun getRegion(): String? {
        return dorrotroPreferences.getRegion()
    }

    internal fun getCustomerTranslations(): Map<String, String>? {
        return dorrotroPreferences.getCustomerTranslations()
    }

    internal fun getGlobalTranslations(): Map<String, String>? {
        return dorrotroPreferences.getGlobalTranslations()
    }

    private fun recordUsage() {
        // The flag stops a second launch while one is pending, and the check inside the mutex
        // repeats the preferences test, so a caller that passed the outer check before the first
        // write landed still sends no second request that day.
        if (!dorrotroPreferences.hasRecordedUsageToday() && !isRecordingUsage) {
            isRecordingUsage = true
            scope.launch(Dispatchers.IO) {
                try {
                    recordUsageMutex.withLock {
                        if (!dorrotroPreferences.hasRecordedUsageToday()) {
                            val response = dorrotroRepository.recordUsageSuspend(customerId, configId)
                            if (response.isSuccessful) {
                                dorrotroPreferences.recordUsage()
                                DorrotroLogger.i("Usage recorded successfully")
                            } else {
                                DorrotroLogger.w("Failed to record usage: HTTP ${response.code()}")
                            }
                        }
                    }
                } catch (e: Exception) {
                    DorrotroLogger.e("Failed to record usage", e)
                } finally {
                    // Cleared in finally so a failed or cancelled request does not block every
                    // later attempt for the life of this instance.
                    isRecordingUsage = false
                }
            }
        }
    }

    /**
     * Handle locale changes and reload translations if needed
     *
     * @param newLanguageCode Optional language code to use. If null or blank, detects from current locale.
     */
    fun handleLocaleChange(newLanguageCode: String?) {
        // Use provided language code or detect from current locale
        val detectedLanguageCode = if (!newLanguageCode.isNullOrBlank()) {
            DorrotroLogger.debug("Using provided new language code: $newLanguageCode")
            newLanguageCode
        } else {
            getCurrentLanguageCode()
        }

        // Reloading happens only on an actual change, so repeated calls with the same language
        // start no background fetch.
        if (languageCode != detectedLanguageCode) {
            DorrotroLogger.info("Locale changing from $languageCode to $detectedLanguageCode")
            languageCode = detectedLanguageCode

            // Reload translations for the new language in the background
            scope.launch {
                try {
                    // The result replaces the cache whenever this job finishes; two quick locale
                    // changes can finish out of order and leave the earlier language's
                    // translations cached.
                    loadedTranslations = fetchTranslations(detectedLanguageCode)
                } catch (e: Exception) {
                    DorrotroLogger.e("Error reloading translations for language change", e)
                }
            }
        } else {
            DorrotroLogger.debug("Language code unchanged: $detectedLanguageCode")
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Field order here is the wire format; reading must take the strings in exactly this
        // sequence before the byte and state tag.
        parcel.writeString(customerId)
        parcel.writeString(configId)
        parcel.writeString(consentingDomain)
        parcel.writeString(extUsrData)
        parcel.writeString(_countryCode)
        parcel.writeString(languageCode)
        parcel.writeString(variantOverride)
        parcel.writeByte(if (shouldAutoShowDialog) 1 else 0)

        // Serialize the manager state
        when (val currentState = _managerState.value) {
            is ConsentManagerState.Uninitialized -> {
                // The Int tag written here must match the order the reading side expects: 0
                // Uninitialized, 1 Initializing, 2 Ready, 3 Offline, 4 Error; any tag followed by
                // extra fields must be read back in the same order.
                parcel.writeInt(0)
            }
            is ConsentManagerState.Initializing -> {
                parcel.writeInt(1)
            }
            is ConsentManagerState.Ready -> {
                parcel.writeInt(2)
                parcel.writeParcelable(currentState.config, flags)
            }
            is ConsentManagerState.Offline -> {
                parcel.writeInt(3)
                parcel.writeParcelable(currentState.fallbackConfig, flags)
            }
            is ConsentManagerState.Error -> {
                parcel.writeInt(4)
                // Only the error message is kept; the exception type and stack do not survive the
                // parcel, and the message may be null.
                parcel.writeString(currentState.error.message)
                parcel.writeParcelable(currentState.fallbackConfig, flags)
            }
        }
    }

    /**
     * Close the ConsentManager and clean up resources.
     * Cancels all ongoing operations and network monitoring.
     * After calling this, the ConsentManager instance should not be used.
     */
    fun close() {
        DorrotroLogger.i("Closing ConsentManager")
        // Monitoring is stopped before the scope is cancelled; afterwards every coroutine launched
        // from this scope, including usage recording and translation reloads, is cancelled and the
        // scope accepts no new work.
        NetworkMonitor.getInstance(context).stopMonitoring()
        scope.cancel()
    }

    /**
     * Get disclosures data, fetching them if none are loaded yet
     */
    suspend fun getDisclosures(): List<Disclosure> {
        // An empty list counts as not loaded. A config with no disclosures is fetched again on
        // every call.
        if (_disclosures.value.isNotEmpty()) {
            return _disclosures.value
        }

        // The error is cleared before the fetch, so the last failure is visible only until the
        // next attempt.
        _isLoadingDisclosures.value = true
        _disclosuresError.value = null

        try {
            val response = dorrotroRepository.getDisclosuresSuspend(customerId, configId)
            if (response.isSuccessful) {
                val disclosuresList = response.body()
                if (disclosuresList != null) {
                    _disclosures.value = disclosuresList
                    DorrotroLogger.i("Disclosures loaded: ${disclosuresList.size} items")
                } else {
                    DorrotroLogger.e("Disclosures: Empty response body")
                    _disclosuresError.value = "Empty response from server"
                }
            } else {
                DorrotroLogger.e("Failed to fetch disclosures: HTTP ${response.code()}")
                _disclosuresError.value = "Failed to fetch disclosures: ${response.code()}"
            }
        } catch (e: Exception) {
            DorrotroLogger.e("Failed to fetch disclosures", e)
            _disclosuresError.value = "Failed to fetch disclosures: ${e.message}"
        } finally {
            // Clearing this in finally keeps the loading flag from sticking when the request
            // throws.
            _isLoadingDisclosures.value = false
        }

        // On failure this returns the previous value, which here is always the empty list. Callers
        // should check the error flow.
        return _disclosures.value
    }

    /**
     * Check for remote consent
     */
    private suspend fun checkRemoteConsent() {
        remoteConsentMutex.withLock {
            // Runs at most once per instance. The flag is set in the finally block, so a failed or
            // thrown lookup is never retried.
            if (remoteConsentChecked) return
            // A blank external user id skips the remote lookup for good, because it is still
            // marked as checked.
            if (extUsrData.isBlank()) {
                remoteConsentChecked = true
                return
            }

            try {
                DorrotroLogger.i("Checking for remote consent (remoteConsent=${getCurrentConfig().remoteConsent})")
                val response = dorrotroRepository.lookupConsentSuspend(customerId, configId, extUsrData)

                // A successful response with a null body falls through both branches and is not
                // logged.
                if (response.isSuccessful && response.body() != null) {
                    val remoteConsent = response.body()!!
                    val remoteTimestamp = remoteConsent.timestamp

                    // Remote consent is used only when no local consent exists. The timestamp is
                    // only checked for null and is never compared with the local one.
                    if (remoteTimestamp != null) {
                        val hasLocalConsent = dorrotroPreferences.didUserConsent()

                        // Existing local consent takes precedence over remote consent
                        if (!hasLocalConsent) {
                            DorrotroLogger.i("Found newer remote consent, updating local consent")

                            // Keys that Category.fromKey cannot map are dropped, so an unknown
                            // remote key never fails the whole apply.
                            val consentedCategories = remoteConsent.consented.mapNotNull { key ->
                                Category.fromKey(key)
                            }

                            // Save to local storage using coroutine scope
                            scope.launch {
                                // The save is launched on its own, so the Google consent update
                                // below can run before the preferences are written.
                                dorrotroPreferences.setConsentedTo(consentedCategories)
                                dorrotroPreferences.markConsentSynced()
                            }

                            // Trigger Google consent update
                            triggerGoogleConsentUpdate(consentedCategories.toSet())

                            DorrotroLogger.i("Successfully applied remote consent")
                        } else {
                            DorrotroLogger.i("Remote consent is older than local consent, keeping local consent")
                        }
                    } else {
                        DorrotroLogger.w("Remote consent found but timestamp is null")
                    }
                } else if (!response.isSuccessful) {
                    DorrotroLogger.w("Remote consent lookup failed with HTTP ${response.code()}")
                }
            } catch (e: Exception) {
                DorrotroLogger.e("Error checking remote consent", e)
            } finally {
                remoteConsentChecked = true
            }
        }
    }

    /**
     * GDPR applicability checking
     */
    suspend fun isGdprApplicable(countryCode: String): Boolean {
        // The result comes from GdprCountryCache, and the cache flag and TTL passed in above
        // decide how it behaves.
        return gdprCountryCache.isGdprCountry(countryCode)
    }

    /**
     * Check if GDPR applies in a specific country using the complete data structure
     * Handles all cases: null mappings, empty mappings, country found, country not found
     */
    private suspend fun isGdprApplicableForCountry(countryCode: String): Boolean {
        // Wait until the manager state has finished loading
        managerState.first { isGdprReady(it) }

        // Copying the var to a local value keeps the null check and the lookup on the same map.
        val mappings = gdprMappingsCache
        // Keys are looked up in lowercase, so "DE" is found under "de".
        val countryData = mappings?.get(countryCode.lowercase())

        return when {
            mappings != null && countryData != null -> {
                // Case 1: Mappings exist AND we found the specific country
                countryData.gdprApplies
            }
            // A map without a "defaults" entry makes unlisted countries non-GDPR.
            mappings != null && countryData == null -> {
                // Case 2: Mappings exist but country not specifically listed - use defaults
                mappings[DEFAULT_GDPR_COUNTRY_KEY]?.gdprApplies ?: false
            }
            else -> {
                // Case 3: No mappings received (null) - default to false
                false
            }
        }
    }

    @Suppress("RedundantSuspendModifier")
    suspend fun isTcfApplicable(countryCode: String): Boolean {
        // Wait until the manager state is ready before evaluating applicability
        managerState.first { isTcfReady(it) }

        val isGdprApplicable = isGdprApplicableForCountry(countryCode)
        val isCanada = countryCode.equals("ca", ignoreCase = true)
        val iabOn = config.iabEnabled == true
        // Canada counts even when GDPR does not apply, but either case also needs
        // config.iabEnabled to be exactly true. A null value counts as off.
        return (isGdprApplicable || isCanada) && iabOn
    }

    fun getTcfString(): String? {
        if (isIabActive()) {
            // This can still be null when IAB is active if the manager holds no string.
            return tcfStateManager?.tcString?.value
        } else {
            if (!isIabSupported()) {
                DorrotroLogger.w("Attempted to get TCFString, but IAB is not supported on API level ${Build.VERSION.SDK_INT}. IAB requires API 26 or higher.")
            } else {
                DorrotroLogger.w("Attempted to get TCFString, but IAB is not active.")
            }
            return null
        }
    }

    /**
     * IAB is active only when the platform supports it and a TC state manager is set. getTcfString
     * and getDecodedTcStringInfo both return null otherwise.
     */
    fun isIabActive(): Boolean =
        isIabSupported() && tcfStateManager != null

    fun getDecodedTcStringInfo(): DecodedTcStringInfo? {
        if (!isIabActive()) {
            DorrotroLogger.w("Cannot decode TC string - IAB is not active")
            return null
        }

        val tcString = getTcfString() ?: run {
            DorrotroLogger.w("Cannot decode TC string - TC string is null or empty")
            return null
        }

        // An empty string is rejected before decoding, so decodeTCString only ever gets a
        // non-empty value.
        if (tcString.isEmpty()) {
            DorrotroLogger.w("Cannot decode TC string - TC string is null or empty")
            return null
        }

        return try {
            val tcStringObj = decodeTCString(tcString)

            // Each ID collection goes through a set before sorting, so duplicates are removed and
            // the lists come out in ascending order. For example, [3, 1, 3] becomes [1, 3].
            val purposesConsent = tcStringObj.purposesConsent
                .toSet()
                .sorted()

            // Optional segments that are absent become empty lists, so the result never holds null
            // collections.
            val purposesLiTransparency = tcStringObj.purposesLITransparency
                ?.toSet()
                ?.sorted() ?: emptyList()

            val specialFeatureOptIns = tcStringObj.specialFeatureOptIns
                ?.toSet()
                ?.sorted() ?: emptyList()

            val vendorConsent = tcStringObj.vendorConsent
                .toSet()
                .sorted()

            val vendorLegitimateInterest = tcStringObj.vendorLegitimateInterest
                ?.toSet()
                ?.sorted() ?: emptyList()

            val disclosedVendors = tcStringObj.disclosedVendors
                ?.toSet()
                ?.sorted() ?: emptyList()

            val allowedVendors = tcStringObj.allowedVendors
                ?.toSet()
                ?.sorted() ?: emptyList()

            // Only the number of publisher restrictions is exposed, and it is 0 when the segment
            // is absent.
            val publisherRestrictionsCount = tcStringObj.publisherRestrictions?.size ?: 0

            DecodedTcStringInfo(
                version = tcStringObj.version,
                cmpId = tcStringObj.cmpId,
                cmpVersion = tcStringObj.cmpVersion,
                consentScreen = tcStringObj.consentScreen,
                consentLanguage = tcStringObj.consentLanguage,
                vendorListVersion = tcStringObj.vendorListVersion,
                createdTimestamp = tcStringObj.created.toEpochMilli(),
                lastUpdatedTimestamp = tcStringObj.lastUpdated.toEpochMilli(),
                tcfPolicyVersion = tcStringObj.tcfPolicyVersion,
                isServiceSpecific = tcStringObj.isServiceSpecific,
                useNonStandardStacks = tcStringObj.useNonStandardStacks,
                purposeOneTreatment = tcStringObj.purposeOneTreatment,
                publisherCC = tcStringObj.publisherCC,
                purposeConsents = purposesConsent,
                purposeLegitimateInterests = purposesLiTransparency,
                specialFeatureOptIns = specialFeatureOptIns,
                vendorConsents = vendorConsent,
                vendorLegitimateInterests = vendorLegitimateInterest,
                disclosedVendors = disclosedVendors,
                allowedVendors = allowedVendors,
                publisherRestrictionsCount = publisherRestrictionsCount
            )
        } catch (e: Exception) {
            // Any decoding failure is logged and reported as null, the same result as having no
            // string.
            DorrotroLogger.e("Failed to decode TC string: ${e.message}", e)
            null
        }
    }

    /**
     * Fetches translations for a specific language code.
     * If translations are cached, returns them immediately.
     * Otherwise, fetches from the API and caches them.
     *
     * @param languageCode The language code (e.g., "en", "fr", "de")
     * @return TranslatedResourceBundle for the specified language
     */
    private suspend fun fetchTranslations(languageCode: String): TranslatedResourceBundle =
        withContext(Dispatchers.IO) {
            // Every failure path returns an empty bundle for the language instead of throwing, so
            // callers always get a bundle back.
            try {
                // Check cache first
                val cached = dorrotroPreferences.getTranslation(languageCode)
                if (cached != null) {
                    // The counts are only logged. They describe the stored global and customer
                    // sets, not the cached bundle being returned.
                    val customCount: Int = dorrotroPreferences.getCustomerTranslations()?.size ?: 0
                    val globalCount: Int = dorrotroPreferences.getGlobalTranslations()?.size ?: 0
                    DorrotroLogger.d("Using cached translations for: $languageCode ($customCount custom, $globalCount global)")
                    return@withContext cached
                }

                // Check if network is available before attempting to fetch
                if (!NetworkUtils.isNetworkAvailable(context)) {
                    // This empty bundle is not stored, so the next call with a network tries the
                    // fetch again.
                    DorrotroLogger.w("Network unavailable, using empty translations for: $languageCode")
                    return@withContext TranslatedResourceBundle.getInstanceSync(
                        emptyMap(),
                        languageCode
                    )
                }

                // Otherwise, fetch from API
                val translationMap = HashMap<String, String>()
                var globalTranslations: Map<String, String>? = null
                var customerTranslations: Map<String, String>? = null

                // Fetch global translations
                try {
                    val globalResponse = ServiceGenerator.getInstance().dorrotroLocaleApi
                        .fetchGlobalLocalePhrasesSuspend(languageCode)
                    // A non-successful response leaves the map null, so the set of phrases already
                    // stored is not overwritten. A successful response with no body becomes an
                    // empty map and is stored.
                    if (globalResponse.isSuccessful) {
                        val body = globalResponse.body()?.string()
                        val jsonObject = body?.let { JSONObject(it) }
                        globalTranslations = jsonObject?.let {
                            configureLocalizationMap(
                                it,
                                arrayListOf(),
                                mutableMapOf()
                            )
                        } ?: emptyMap()
                        globalTranslations?.let { translationMap.putAll(it) }
                        DorrotroLogger.d("Fetched ${globalTranslations?.size ?: 0} global translations for $languageCode")
                    }
                } catch (e: Exception) {
                    DorrotroLogger.e("Failed to fetch global translations", e)
                }

                // Fetch customer translations
                try {
                    val customerResponse = ServiceGenerator.getInstance().dorrotroApi
                        .fetchLocalLocalePhrasesSuspend(customerId, configId, languageCode)
                    if (customerResponse.isSuccessful) {
                        val body = customerResponse.body()?.string()
                        val jsonObject = body?.let { JSONObject(it) }
                        customerTranslations = jsonObject?.let {
                            configureLocalizationMap(
                                it,
                                arrayListOf(),
                                mutableMapOf()
                            )
                        } ?: emptyMap()
                        // Customer phrases are merged after the global ones, so on a shared key
                        // the customer text wins.
                        customerTranslations?.let { translationMap.putAll(it) }
                        DorrotroLogger.d("Fetched ${customerTranslations?.size ?: 0} custom translations for $languageCode")
                    }
                } catch (e: Exception) {
                    DorrotroLogger.e("Failed to fetch custom translations", e)
                }

                // Only a set that was fetched and parsed is persisted. A failed or unsuccessful
                // request leaves the stored set as it was, but the merged bundle below is still
                // cached for this language even if both requests failed.
                globalTranslations?.let {
                    dorrotroPreferences.setGlobalTranslations(it)
                }
                customerTranslations?.let {
                    dorrotroPreferences.setCustomerTranslations(it)
                }

                val resourceBundle =
                    TranslatedResourceBundle.getInstance(translationMap, languageCode)
                // Once stored, this bundle is returned by the cache check above on later calls, so
                // a bundle built from a partial fetch stays in use until the stored translation
                // changes.
                dorrotroPreferences.updateTranslation(languageCode, resourceBundle)

                resourceBundle
            } catch (e: Exception) {
                DorrotroLogger.e("Error in fetchTranslations", e)
                TranslatedResourceBundle.getInstanceSync(emptyMap(), languageCode)
            }
        }

    /**
     * Every outcome except a 2xx response ends in markSyncAttempted, so only a confirmed server
     * write calls markConsentSynced. No failure is rethrown to the caller.
     */
    private suspend fun syncConsentToServer(categoriesToStore: Set<Category>) {
        // Offline, no request is attempted. Delivery is handed to ConsentRecordWorker with the
        // same domain, customer, config and platform values the direct call would send.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            DorrotroLogger.w("Network unavailable, scheduling background sync")
            ConsentRecordWorker.scheduleConsentRecording(
                context,
                categoriesToStore.toList(),
                extUsrData,
                customerId,
                configId,
                consentingDomain,
                context.consentingPlatform
            )
            // The local state still records that a sync was tried even though the worker has only
            // been scheduled.
            dorrotroPreferences.markSyncAttempted()
            return // offline: the background worker records the consent
        }

        try {
            // The set is copied into an ArrayList, so any iteration order it has is carried into
            // the request.
            val response = dorrotroRepository.storeConsentSuspend(
                consentingDomain,
                customerId,
                configId,
                dorrotroPreferences.getUUID(),
                extUsrData,
                ArrayList(categoriesToStore),
                context.consentingPlatform
            )

            // 5xx and other non-2xx codes update preferences the same way. They differ only in log
            // level, warning versus error.
            if (response.isSuccessful) {
                DorrotroLogger.i("Consent synced to server")
                dorrotroPreferences.markConsentSynced()
            } else if (response.code() >= 500) {
                DorrotroLogger.w("Server error ${response.code()}, consent saved locally")
                dorrotroPreferences.markSyncAttempted()
            } else {
                DorrotroLogger.e("Consent sync failed: HTTP ${response.code()}")
                dorrotroPreferences.markSyncAttempted()
            }
        } catch (e: Exception) {
            DorrotroLogger.e("Exception syncing to server, consent saved locally", e)
            dorrotroPreferences.markSyncAttempted()
        }
    }

    /**
     * Shows the consent UI as a bottom sheet; the listener hears the stored choice as accept or
     * deny. Showing needs a FragmentActivity, which [activity] is only when the manager was built
     * with one; from any other context showConsentUi logs that it cannot show and nothing appears.
     */
    internal fun showConsentBottomSheet(activity: Context, listener: ConsentDialog.OnConsentResultListener?) {
        DorrotroLogger.d("Showing consent bottom sheet on ${activity.javaClass.simpleName}")
        showConsentUi()
        val uiManager = internalUiManager ?: return
        listener?.let { uiManager.setOnConsentStoredListener(AutoDialogConsentListener(it)) }
        uiManager.showConsentDialog(DisplayMode.BOTTOM_SHEET)
    }

    /**
     * Builds a manager in either style: Builder().with(context).customerId(...) or
     * Builder(context).setCustomerId(...); both set the same fields. consentingDomain, customerId
     * and configId start unset, and their getters throw until the matching setter has run.
     */
    class Builder() {
        /**
         * Must be set through Builder(context) or with() before build(). Otherwise reading it in
         * the constructor throws UninitializedPropertyAccessException.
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
        internal var testingModeExpirationSeconds: Int? = null
        private var debugMode: Boolean = false

        constructor(context: Context) : this() {
            with(context)
        }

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

        fun setConsentingDomain(consentingDomain: String): Builder {
            this.consentingDomain = consentingDomain
            return this
        }

        fun getConsentingDomain(): String {
            return consentingDomain!!
        }

        fun getCustomerId(): String {
            return customerId!!
        }

        fun getConfigId(): String {
            return configId!!
        }

        fun getExtUsrData(): String? {
            return extUsrData
        }

        fun getCountryCode(): String? {
            return countryCode
        }

        fun getLanguageCode(): String? {
            return languageCode
        }

        fun getShouldAutoShowDialog(): Boolean {
            return shouldAutoShowDialog
        }

        fun setCustomerId(customerId: String): Builder {
            this.customerId = customerId
            return this
        }

        fun setConfigId(configId: String): Builder {
            this.configId = configId
            return this
        }

        fun setExtUsrData(extUsrData: String?): Builder {
            this.extUsrData = extUsrData
            return this
        }

        fun setCountryCode(countryCode: String?): Builder {
            this.countryCode = countryCode
            return this
        }

        fun setLanguageCode(languageCode: String?): Builder {
            this.languageCode = languageCode
            return this
        }

        fun setShouldAutoShowDialog(shouldAutoShow: Boolean): Builder {
            shouldAutoShowDialog = shouldAutoShow
            return this
        }

        fun setAutoShowConsentResultListener(listener: ConsentDialog.OnConsentResultListener): Builder {
            autoShowConsentResultListener = listener
            return this
        }

        /**
         * This changes the process-wide logger at once, not only this builder's future manager, so
         * the last call made anywhere wins.
         */
        fun setDebugMode(debugMode: Boolean): Builder {
            this.debugMode = debugMode
            DorrotroLogger.isDebugLoggingEnabled = debugMode
            return this
        }

        fun setGoogleConsentModeCallback(callback: GoogleConsentModeCallback?): Builder {
            googleConsentModeCallback = callback
            return this
        }

        fun getGoogleConsentModeCallback(): GoogleConsentModeCallback? {
            return googleConsentModeCallback
        }

        /**
         * Every builder field is read at construction. Later changes to the builder do not affect
         * a manager already built.
         */
        fun build(): ConsentManager {
            return ConsentManager(this)
        }

        // The given expiration is not applied; the builder is returned unchanged.
        fun setConsentExpirationTestingMode(expirationSeconds: Int?): Builder {
            return this
        }
    }

    /**
     * A return of 0 declares no file descriptors among the parcelled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Callbacks for the outcome of storing the user's consent choices.
     */
    abstract class OnConsentStoredListener {
        /**
         * Called when the user's consent choices have been stored.
         *
         * @param categories The [Category] objects the user's choices apply to.
         */
        abstract fun onSuccess(categories: Set<Category>)

        /**
         * Called when storing the user's consent choices fails.
         *
         * @param throwable The [Throwable] that caused the failure.
         */
        abstract fun onFailure(throwable: Throwable)

        /**
         * Called when the consent choices have been stored locally and are
         * pending confirmation from the server.
         *
         * By default this only logs the pending state.
         *
         * @param categories The categories the pending choices apply to.
         */
        open fun onPending(categories: Set<Category>) {
            DorrotroLogger.i("Consent stored locally, pending server confirmation.")
        }
    }
}
