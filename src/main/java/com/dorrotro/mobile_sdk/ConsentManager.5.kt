package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.iab.TCStateManager
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class ConsentManager private constructor(
    internal val context: Context
) : Parcelable {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val dorrotroPreferences = DorrotroPreferences(context)
    private var _countryCode: String? = null

    private val gdprCountryCache = GdprCountryCache(context)

    private var isConfigLoaded: Boolean = false
    private var isTranslationsLoaded: Boolean = false
    private var isGdprMappingsLoaded: Boolean = false
    private var loadedTranslations: TranslatedResourceBundle? = null

    internal var internalUiManager: DorrotroUiManager? = null

    // Consent expiration for the current country, in seconds
    private var consentExpirationSeconds: Long? = null

    // Overrides consentExpirationSeconds when set
    private var testingModeExpirationSeconds: Int? = null

    // IAB TCF state management
    private var tcfStateManager: TCStateManager? = null

    // Google Consent Mode callback
    private var googleConsentModeCallback: GoogleConsentModeCallback? = null

    // Enables IABTCF advertiser consent mode when TCF applies and Google Consent Mode is on.
    private suspend fun updateIABTCFAdvertiserConsentMode() {
        try {
            val cc = getCountryCode()
            val tcfApplicable = isTcfApplicable(cc)
            val googleConsentEnabled = getConfig().googleConsent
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
            val countryCode = getCountryCode() ?: dorrotroPreferences.country ?: "US"
            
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
        if (callback != null && !getConfig().googleConsent) {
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

}
