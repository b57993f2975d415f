package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Disclosure
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.parcelize.Parcelize
import retrofit2.Response

@Parcelize
class ConsentManager internal constructor(
    private val context: Context,
    private val input: Input
) : Parcelable {
    private val extUsrData: String

    val customerId: String get() = input.customerId
    val configId: String get() = input.configId
    private val logMode: Boolean get() = input.logMode
    private val clientCacheEnabled: Boolean get() = input.cacheEnabled
    private val cacheTtlMinutes: Long get() = input.cacheTtlMinutes
    private val gdprApplicableDefaultsToTrue: Boolean get() = input.defaultsToTrue
    private val overrideDefaultConsent: Map<Category, Boolean>? get() = input.defaultConsent
    private val location: String? get() = input.location
    private val locationCallback: (suspend () -> Response<IpInfo>)? get() = input.callback
    private val onConsent: ((Set<Category>) -> Unit)? get() = input.onConsent
    private val onModalShow: (() -> Unit)? get() = input.onModalShow
    private val onModalClose: (() -> Unit)? get() = input.onModalClose
    private val onLoaded: (() -> Unit)? get() = input.onLoaded
    private val onError: ((Exception) -> Unit)? get() = input.onError

    // Coroutine scope for background operations
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Components
    private val dorrotroPreferences = DorrotroPreferences(customerId, configId, context)
    /**
     * logMode is read through input, so input must be set before this property initializes.
     */
    private val dorrotroRepository = DorrotroRepository(logWork = logMode)
    private val gdprCountryCache = GdprCountryCache(dorrotroRepository, clientCacheEnabled, cacheTtlMinutes)

    // Cache for GDPR mappings
    private var gdprMappingsCache: Map<String, GdprCountryInfo>? = null

    // Observable state
    private val _disclosures = MutableStateFlow<List<Disclosure>>(emptyList())
    private val _isLoadingDisclosures = MutableStateFlow(false)
    private val _disclosuresError = MutableStateFlow<String?>(null)

    // Prevents concurrent remote consent checks from causing duplicate work
    private val remoteConsentMutex = Mutex()
    private var remoteConsentChecked = false

    // Init parameters for state creation
    private val gdprApplicable: Boolean get() = input.defaultsToTrue
    private val consentModalCallbacks: Pair<(() -> Unit)?, (() -> Unit)?> get() = Pair(input.onModalShow, input.onModalClose)

    // Current state of the manager
    internal val managerState: StateFlow<ConsentManagerState> = dorrotroPreferences.getConsentedTo()
        .map { consentedCategories ->
            if (gdprApplicable) {
                // The disclosure fields are read when the preferences flow emits. Later changes to
                // the disclosure flows do not produce a new state by themselves.
                GdprType(
                    disclosures = _disclosures.value,
                    config = getConfig(),
                    isLoadingDisclosures = _isLoadingDisclosures.value,
                    disclosuresError = _disclosuresError.value,
                    consentedToCategories = consentedCategories,
                    consentModalShowCallback = consentModalCallbacks.first,
                    consentModalCloseCallback = consentModalCallbacks.second
                )
            } else {
                CcpaType(
                    config = getConfig()
                )
            }
        }
        .catch { exception ->
            DorrotroLogger.e("Error fetching initial consent state", exception)
            // After an error this flow emits ErrorType and stops, so later preference changes are
            // not reflected.
            emit(ErrorType(exception))
        }
        .stateIn(scope, SharingStarted.Eagerly, LoadingType) // Eagerly start collecting when inited.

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
                DorrotroLogger.i("Checking for remote consent (remoteConsent=${getConfig().remoteConsent})")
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
        managerState.first { state -> state !is LoadingType }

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
                mappings["defaults"]?.gdprApplies ?: false
            }
            else -> {
                // Case 3: No mappings received (null) - default to false
                false
            }
        }
    }
}
