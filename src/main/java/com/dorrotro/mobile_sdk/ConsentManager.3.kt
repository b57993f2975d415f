package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.ui.DisplayMode
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.createFallbackConfig
import com.dorrotro.mobile_sdk.util.isIabSupported
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConsentManager private constructor(
    builder: Builder
) : Parcelable {

    // Parcelable support
    constructor(parcel: Parcel) : this(
        Builder(parcelableContext ?: throw IllegalStateException("ConsentManager must be initialized before parceling"))
            .setCustomerId(parcel.readString() ?: "")
            .setConfigId(parcel.readString() ?: "")
            .setConsentingDomain(parcel.readString() ?: "")
            .setExtUsrData(parcel.readString())
            .setCountryCode(parcel.readString())
            .setLanguageCode(parcel.readString())
            .setShouldAutoShowDialog(parcel.readByte() != 0.toByte())
            .setGoogleConsentModeCallback(null)
    ) {
        // Restore other values after construction
        variantOverride = parcel.readString()

        // Values must be read in the same order and count as they were written to the parcel, so
        // restoreStateFromParcel has to come after variantOverride, and any change to the write
        // side must be mirrored here.
        restoreStateFromParcel(parcel)
    }

    companion object {
        /**
         * Volatile so that a context stored on one thread is seen by the Parcel constructor on
         * another. While it is null, unparceling throws IllegalStateException instead of building
         * a manager without a context.
         */
        @Volatile
        private var parcelableContext: Context? = null
    }

    /**
     * SupervisorJob keeps one failed child coroutine, such as a config fetch, from cancelling the
     * rest of this scope.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var config: Config
    private var configFetchCallback: ((Boolean) -> Unit)? = null
    private var internalUiManager: DorrotroUiManager? = null

    private val context: Context
    val consentingDomain: String
    private val autoShowConsentResultListener: ConsentDialog.OnConsentResultListener?

    /**
     * Sets a TCStateManager for IAB TCF support.
     *
     * When a loaded configuration changes the IAB vendor list, the TCStateManager
     * is reinitialized with the new vendors.
     */
    var tcfStateManager: TCStateManager? = null

    /**
     * Optional override for the consent variant ID to use.
     */
    var variantOverride: String? = null

    val shouldAutoShowDialog: Boolean

    private val dorrotroPreferences: DorrotroPreferences
    private val dorrotroRepository: DorrotroRepository

    var languageCode: String

    val disclosures: StateFlow<List<Disclosure>>

    val isLoadingDisclosures: StateFlow<Boolean>

    val disclosuresError: StateFlow<String>

    private val _managerState = MutableStateFlow<ConsentManagerState>(ConsentManagerState.Uninitialized)
    val managerState: StateFlow<ConsentManagerState> = _managerState

    val customerId: String? get() = _customerId
    val configId: String? get() = _configId

    private var _customerId: String?
    private var _configId: String?

    private var isConfigLoaded = false
    private var isTranslationsLoaded = false
    private var isGdprMappingsLoaded = false
    private val initStartTime: Long = System.currentTimeMillis()


    /**
     * Provides access to loaded translations for UI components.
     * Returns null if translations haven't been loaded yet.
     */
    internal var loadedTranslations: TranslatedResourceBundle? = null
        private set

    abstract class OnConsentStoredListener {
        abstract fun onSuccess(categories: Set<Category>)
        abstract fun onFailure(throwable: Throwable)
        open fun onPending(categories: Set<Category>) {
            DorrotroLogger.i("Consent stored locally, pending server confirmation.")
        }
    }

    // Suspend version for use in suspend contexts
    suspend fun isReady(): Boolean = managerState.value.isReady

    /**
     * Returns a config that can always be accessed, even during initialization.
     * If no config is available yet, a fallback configuration is created and stored.
     */
    val safeConfig: Config
        get() = _managerState.value.configOrNull ?: if (::config.isInitialized) config else {
            // The fallback is stored in config, so later reads through this getter return that
            // same fallback until a fetch replaces it.
            DorrotroLogger.w("Config accessed before initialization, using fallback config")
            createFallbackConfig(_customerId, _configId, consentingDomain).also { 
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
                                    listener.onConsentResult(categories)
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

            val response = dorrotroRepository.fetchConfigSync(_customerId, _configId)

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
            val fallbackConfig = createFallbackConfig(_customerId, _configId, consentingDomain)
            // isConfigLoaded stays false, so a later translations or mappings load cannot move the
            // state to Ready with this fallback config.
            this.config = fallbackConfig
            updateManagerState(ConsentManagerState.Error(e, fallbackConfig))
        }
    }

}
