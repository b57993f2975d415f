package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Build
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.iab.decodeTCString
import com.dorrotro.mobile_sdk.util.NetworkUtils
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.configureLocalizationMap
import com.dorrotro.mobile_sdk.util.isIabSupported
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import org.json.JSONObject

// This excerpt holds the consent-string helpers of ConsentManager: the TCF applicability check,
// the raw TC string and its decoded form, and the loading of translations for one language.
// Members declared in other parts of the class that this part uses:
//   val customerId: String
//   val configId: String
//   val config: Config
//   suspend fun isGdprApplicableForCountry(countryCode: String): Boolean
@Suppress("unused")
class ConsentManager(
    private val context: Context,
    initialState: ConsentManagerState
) : Parcelable {

    private var tcfStateManager: TCStateManager? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val dorrotroPreferences = DorrotroPreferences(initialState, context)

    private val managerState: StateFlow<ConsentManagerState> =
        dorrotroPreferences.stateFlow.stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = initialState
        )

    @Suppress("RedundantSuspendModifier")
    suspend fun isTcfApplicable(countryCode: String): Boolean {
        // Wait until the manager state is ready before evaluating applicability
        managerState.first { it.isInitialized }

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
                created = tcStringObj.created.toEpochMilli(),
                lastUpdated = tcStringObj.lastUpdated.toEpochMilli(),
                tcfPolicyVersion = tcStringObj.tcfPolicyVersion,
                isServiceSpecific = tcStringObj.isServiceSpecific,
                useNonStandardStacks = tcStringObj.useNonStandardStacks,
                purposeOneTreatment = tcStringObj.purposeOneTreatment,
                publisherCC = tcStringObj.publisherCC,
                purposesConsent = purposesConsent,
                purposesLITransparency = purposesLiTransparency,
                specialFeatureOptIns = specialFeatureOptIns,
                vendorConsent = vendorConsent,
                vendorLegitimateInterest = vendorLegitimateInterest,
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
                    val globalResponse = ServiceGenerator.instance.dorrotroLocaleApi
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
                                mutableListOf(),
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
                    val customerResponse = ServiceGenerator.instance.dorrotroApi
                        .fetchLocalLocalePhrasesSuspend(customerId, configId, languageCode)
                    if (customerResponse.isSuccessful) {
                        val body = customerResponse.body()?.string()
                        val jsonObject = body?.let { JSONObject(it) }
                        customerTranslations = jsonObject?.let {
                            configureLocalizationMap(
                                it,
                                mutableListOf(),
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
}
