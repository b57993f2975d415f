package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * Consent state is held in mutable StateFlows and plain vars; the CoroutineScope and Mutexes
 * cannot be written to a Parcel, so they are always recreated rather than restored.
 */
class ConsentManager : Parcelable {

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

        override fun newArray(size: Int): Array<ConsentManager?> {
            return arrayOfNulls(size)
        }
    }

    lateinit var config: Config
    private var configFetchCallback: ((Boolean) -> Unit)? = null
    internal lateinit var internalUiManager: DorrotroUiManager
    private var tcfStateManager: TCStateManager? = null
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others; Dispatchers.IO
     * suits network and disk work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val context: Context
    private var _customerId: String? = null
    private var _configId: String? = null
    private val consentingDomain: String?
    private val extUsrData: String?
    private var _countryCode: String? = null
    private val shouldAutoShowDialog: Boolean
    private val autoShowConsentResultListener: ConsentDialog.OnConsentResultListener?
    private val dorrotroPreferences: DorrotroPreferences
    private val dorrotroRepository: DorrotroRepository
    private var languageCode: String? = null
    private var consentExpirationSeconds: Long? = null
    /**
     * Only the read-only StateFlow views below are exposed to collectors, so only this class can
     * change the values.
     */
    private val _disclosures: MutableStateFlow<List<Disclosure>> =
        MutableStateFlow(emptyList())
    private val disclosures: StateFlow<List<Disclosure>> = _disclosures.asStateFlow()
    private val _isLoadingDisclosures: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val isLoadingDisclosures: StateFlow<Boolean> = _isLoadingDisclosures.asStateFlow()
    private val _disclosuresError: MutableStateFlow<String?> = MutableStateFlow(null)
    private val disclosuresError: StateFlow<String?> = _disclosuresError.asStateFlow()
    private var isRecordingUsage = false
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
    private var variantOverride: String? = null
    private var testingModeExpirationSeconds: Int? = null
    private var googleConsentModeCallback: GoogleConsentModeCallback? = null
    private val _managerState: MutableStateFlow<ConsentManagerState> =
        MutableStateFlow(ConsentManagerState.Uninitialized)
    private val managerState: StateFlow<ConsentManagerState> = _managerState.asStateFlow()
    private val initStartTime: Long
    private val gdprCountryCache: GdprCountryCache
    private var isTranslationsLoaded = false
    private var loadedTranslations: TranslatedResourceBundle? = null

    private var isConfigLoaded: Boolean = false

    private var isGdprMappingsLoaded: Boolean = false
}
