/*
 * Persists the SDK's consent state, installation id, remote config, location, translations and
 * sync flags in one private SharedPreferences file, with Gson turning objects and maps into JSON
 * strings. A single instance comes from getInstance, which also stores the application context in
 * the companion so setIABTCFAdvertiserConsentMode can copy its value into the app's default
 * preferences. Every write uses apply, so the change is visible to later reads at once while the
 * disk write happens in the background. Consent moves through setConsentedTo, which marks it
 * unsynced, then needsSync and markConsentSynced. Pending consent is a separate JSON list that
 * only counts while the consented flag is set.
 */
package com.dorrotro.mobile_sdk.data.preferences

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.GdprCountryInfo
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import java.util.ArrayList
import java.util.Calendar
import java.util.UUID

/**
 * Handles persistence of consent and user data
 * from local storage
 */
class DorrotroPreferences private constructor(context: Context) {

    companion object {
        const val PREFERENCES_NAME = "DorrotroPreferences"
        const val DAY_IN_MILLIS: Long = 24 * 60 * 60 * 1000
        /**
         * 365 days with no leap day, 31,536,000,000 ms, used as the installation id lifetime.
         */
        const val YEAR_IN_MILLIS: Long = 365 * DAY_IN_MILLIS

        /**
         * These key strings must match the same-named constants in PreferenceKeys, or code using
         * those constants would read different entries.
         */
        private const val KEY_CONFIG = "Config"
        private const val KEY_CONSENTED = "key_consented"
        private const val KEY_CONSENTED_TO = "key_consented_to"
        private const val KEY_CONSENT_TIMESTAMP = "key_consent_timestamp"
        private const val KEY_COUNTRY = "Country"
        private const val KEY_IABTCF_ADVERTISER_CONSENT_MODE = "IABTCF_EnableAdvertiserConsentMode"
        private const val KEY_LAST_CONSENT_TIMESTAMP = "key_last_consent_timestamp"
        private const val KEY_LAST_RECORDED_AT = "key_last_recorded_at"
        private const val KEY_PENDING_CONSENT = "key_pending_consent"
        private const val KEY_PENDING_CONSENT_TIME = "key_pending_consent_time"
        private const val KEY_REGION = "Region"
        private const val KEY_SHOWN_INITIAL_DIALOG = "key_shown_initial_dialog"
        private const val KEY_UUID = "key_uuid"
        private const val KEY_UUID_CREATED_AT = "key_uuid_created_at"
        private const val KEY_VARIANT = "Variant"

        /**
         * Volatile so the unlocked first read in getInstance sees an instance published by another
         * thread.
         */
        @Volatile
        private var instance: DorrotroPreferences? = null

        @Volatile
        private var applicationContext: Context? = null

        /**
         * Only the first context is kept here; later calls with a different context do not replace
         * it, though setApplicationContext does.
         */
        internal fun getInstance(context: Context): DorrotroPreferences {
            // Store application context if not already stored
            if (applicationContext == null) {
                setApplicationContext(context.applicationContext)
            }

            // Double-checked locking: the outer check skips the lock once built, the inner one
            // stops two threads that both saw null from each creating an instance.
            return instance ?: synchronized(this) {
                instance ?: DorrotroPreferences(context).also { instance = it }
            }
        }

        internal fun setApplicationContext(context: Context) {
            applicationContext = context.applicationContext
        }

        internal fun getApplicationContext(): Context {
            // Throws until getInstance or setApplicationContext has run at least once in this
            // process.
            return applicationContext ?: throw IllegalStateException(
                "Application context not set - ConsentManager may not have been initialized properly"
            )
        }
    }

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val gson = Gson()

    init {
        if (applicationContext == null) {
            setApplicationContext(context.applicationContext)
        }
    }

    /**
     * Set which categories the user has consented to
     */
    fun setConsentedTo(categories: List<Category>?) {
        val editor = sharedPreferences.edit()

        // Null or empty removes the category set, its timestamp and the consented flag, so
        // didUserConsent turns false; consent_synced is left alone, but needsSync still returns
        // false because it also requires consent.
        if (categories.isNullOrEmpty()) {
            editor.remove(KEY_CONSENTED_TO)
            editor.remove(KEY_CONSENT_TIMESTAMP)
            editor.remove(KEY_CONSENTED)
        } else {
            // Always include Essential category
            val keys = categories.map { it.key }.toMutableSet()
            // Essential is added even if the caller left it out, and the set drops duplicates: two
            // equal categories store one key plus Essential's key.
            keys.add(Category.Essential.key)

            editor.putStringSet(KEY_CONSENTED_TO, keys)
            editor.putBoolean(KEY_CONSENTED, true)
            // Time of this save, returned by getConsentTimestamp; 0 there means no consent is
            // stored.
            editor.putLong(KEY_CONSENT_TIMESTAMP, System.currentTimeMillis())
            // Saved locally first, so it counts as not yet synced until markConsentSynced.
            editor.putBoolean("consent_synced", false)
        }

        editor.apply()
    }

    /**
     * Get the categories the user has consented to
     */
    fun getConsentedToCategories(): MutableList<Category> {
        val categoryKeys = sharedPreferences.getStringSet(KEY_CONSENTED_TO, null)
        // Keys that Category.fromKey maps to null are dropped, so an unknown stored key is skipped
        // without notice.
        val categories = categoryKeys?.mapNotNull { key ->
            Category.fromKey(key)
        }?.toMutableList() ?: mutableListOf()

        // Essential category always included
        if (!categories.contains(Category.Essential)) {
            // Even with nothing stored the result is never empty: it holds at least Essential.
            categories.add(Category.Essential)
        }

        return categories
    }

    /**
     * Mark that the user has consented
     */
    fun setUserConsented() {
        // Sets only the flag; the category set and consent timestamp stay as they were.
        sharedPreferences.edit()
            .putBoolean(KEY_CONSENTED, true)
            .apply()
    }

    /**
     * Check if the user has consented
     */
    fun didUserConsent(): Boolean {
        return sharedPreferences.getBoolean(KEY_CONSENTED, false)
    }

    /**
     * Get the timestamp of the last consent
     */
    fun getConsentTimestamp(): Long {
        return sharedPreferences.getLong(KEY_CONSENT_TIMESTAMP, 0L)
    }

    /**
     * Get or create a UUID for this installation
     */
    fun getUUID(): String {
        var uuid = sharedPreferences.getString(KEY_UUID, null)
        val createdAt = sharedPreferences.getLong(KEY_UUID_CREATED_AT, 0L)

        // A missing id, or one older than YEAR_IN_MILLIS, is replaced; a missing creation time
        // reads as 0, which is always past the year, so an id without one is regenerated too.
        if (uuid == null || isUuidExpired(createdAt)) {
            uuid = UUID.randomUUID().toString()
            val now = Calendar.getInstance().timeInMillis
            sharedPreferences.edit()
                .putString(KEY_UUID, uuid)
                .putLong(KEY_UUID_CREATED_AT, now)
                .apply()
        }

        return uuid
    }

    /**
     * Check if the UUID has expired (1 year)
     */
    private fun isUuidExpired(createdAt: Long): Boolean {
        val now = Calendar.getInstance().timeInMillis
        // Example: an id created at 1,000 ms expires once now exceeds 31,536,001,000 ms; exactly
        // at that value it is still valid.
        return now > createdAt + YEAR_IN_MILLIS
    }

    /**
     * Check if usage has been recorded today
     */
    fun hasRecordedUsageToday(): Boolean {
        val calendar = Calendar.getInstance()
        // With nothing stored this is the epoch in 1970, so the comparison fails and usage counts
        // as not yet recorded.
        calendar.timeInMillis = sharedPreferences.getLong(KEY_LAST_RECORDED_AT, 0L)

        val today = Calendar.getInstance()
        // Compares the calendar day in the device's default time zone, not a 24-hour window: a
        // record at 23:59 no longer counts at 00:01.
        return calendar.get(Calendar.YEAR) == today.get(Calendar.YEAR) && calendar.get(Calendar.DAY_OF_YEAR) == today.get(
            Calendar.DAY_OF_YEAR
        )
    }

    /**
     * Mark that usage has been recorded
     */
    fun recordUsage() {
        sharedPreferences.edit()
            .putLong(KEY_LAST_RECORDED_AT, Calendar.getInstance().timeInMillis)
            .apply()
    }

    /**
     * Store the service configuration
     */
    fun setConfig(config: Config) {
        val json = gson.toJson(config)
        sharedPreferences.edit()
            .putString(KEY_CONFIG, json)
            .apply()
    }

    /**
     * Get the service configuration
     */
    fun getConfig(): Config? {
        val json = sharedPreferences.getString(KEY_CONFIG, null) ?: return null
        // There is no try here, so malformed stored JSON throws to the caller instead of returning
        // null.
        return gson.fromJson(json, Config::class.java)
    }

    /**
     * Store the user's country
     */
    fun setCountry(country: String) {
        sharedPreferences.edit()
            .putString(KEY_COUNTRY, country)
            .apply()
    }

    /**
     * Get the user's country
     */
    fun getCountry(): String? {
        return sharedPreferences.getString(KEY_COUNTRY, null)
    }

    /**
     * Store the user's region
     */
    fun setRegion(region: String) {
        sharedPreferences.edit()
            .putString(KEY_REGION, region)
            .apply()
    }

    /**
     * Get the user's region
     */
    fun getRegion(): String? {
        return sharedPreferences.getString(KEY_REGION, null)
    }

    /**
     * Store the service variant
     */
    fun setVariant(variant: String) {
        sharedPreferences.edit()
            .putString(KEY_VARIANT, variant)
            .apply()
    }

    /**
     * Get the service variant
     */
    fun getVariant(): String? {
        return sharedPreferences.getString(KEY_VARIANT, null)
    }

    /**
     * Store pending consent for later
     */
    fun storePendingConsent(categories: ArrayList<Category>) {
        // Stored with the save time; getPendingConsent reads the list back element by element
        // rather than as Category objects.
        val json = gson.toJson(categories)
        sharedPreferences.edit()
            .putString(KEY_PENDING_CONSENT, json)
            .putLong(KEY_PENDING_CONSENT_TIME, System.currentTimeMillis())
            .apply()
    }

    /**
     * Get pending consent categories
     */
    fun getPendingConsent(): ArrayList<Category>? {
        val json = sharedPreferences.getString(KEY_PENDING_CONSENT, null) ?: return null

        return try {
            // Parsed as a raw list, so Gson yields String for JSON strings and a Map for JSON
            // objects; each shape is mapped back through Category.fromKey.
            val categoryData = gson.fromJson(json, ArrayList::class.java)

            // Convert the data to categories
            val categories = ArrayList<Category>()
            for (item in categoryData) {
                when (item) {
                    is String -> {
                        val category = Category.fromKey(item)
                        if (category != null) {
                            categories.add(category)
                        }
                    }

                    is Map<*, *> -> {
                        // An object without a string key field is skipped without a log entry.
                        val key = item["key"] as? String
                        if (key != null) {
                            val category = Category.fromKey(key)
                            if (category != null) {
                                categories.add(category)
                            }
                        }
                    }

                    else -> {
                        // Numbers, booleans, nulls and nested lists land here and are logged and
                        // skipped.
                        DorrotroLogger.w("Unexpected type in pending consent: ${item?.javaClass?.name}")
                    }
                }
            }

            DorrotroLogger.d("Converted ${categories.size} categories from pending consent")
            categories
        } catch (e: Exception) {
            DorrotroLogger.e("Error deserializing pending consent", e)
            // Any parse failure returns null, the same result as nothing stored.
            null
        }
    }

    /**
     * Clear pending consent
     */
    fun clearPendingConsent() {
        // Removes the list only; the stored pending time entry stays.
        sharedPreferences.edit()
            .remove(KEY_PENDING_CONSENT)
            .apply()
    }

    /**
     * Check if there's pending consent to process
     */
    fun hasPendingConsent(): Boolean {
        // Pending data only counts while the consented flag is set, so after setConsentedTo(null)
        // a stored list is ignored until consent is saved again.
        return sharedPreferences.contains(KEY_PENDING_CONSENT) && didUserConsent()
    }

    /**
     * Check if initial consent dialog has been shown
     */
    fun hasShownInitialDialog(): Boolean {
        return sharedPreferences.getBoolean(KEY_SHOWN_INITIAL_DIALOG, false)
    }

    /**
     * Mark that initial consent dialog has been shown
     */
    fun setInitialDialogShown() {
        sharedPreferences.edit()
            .putBoolean(KEY_SHOWN_INITIAL_DIALOG, true)
            .apply()
    }

    /**
     * Store the last consent timestamp
     */
    fun setLastConsentTimestamp(timestamp: String) {
        // Stored exactly as given; no format is checked.
        sharedPreferences.edit()
            .putString(KEY_LAST_CONSENT_TIMESTAMP, timestamp)
            .apply()
    }

    /**
     * Get the last consent timestamp
     */
    fun getLastConsentTimestamp(): String? {
        return sharedPreferences.getString(KEY_LAST_CONSENT_TIMESTAMP, null)
    }

    /**
     * Keys for the cached GDPR country/region mappings and their fetch time.
     */
    private val PREF_GDPR_MAPPINGS_CACHE = "dorrotro_gdpr_mappings_cache"
    private val PREF_GDPR_MAPPINGS_LAST_FETCHED = "dorrotro_gdpr_mappings_last_fetched"

    /**
     * Get cached GDPR country/region mappings from SharedPreferences.
     */
    fun getGdprMappings(): Map<String, GdprCountryInfo>? {
        val json = sharedPreferences.getString(PREF_GDPR_MAPPINGS_CACHE, null) ?: return null
        return try {
            // The TypeToken keeps the generic value type, so values come back as GdprCountryInfo
            // instead of raw maps.
            val type = object : TypeToken<Map<String, GdprCountryInfo>>() {}.type
            gson.fromJson<Map<String, GdprCountryInfo>>(json, type)
        } catch (e: Exception) {
            DorrotroLogger.e("Error deserializing GDPR mappings from cache", e)
            null
        }
    }

    /**
     * Store GDPR country/region mappings in SharedPreferences.
     */
    fun setGdprMappings(mappings: Map<String, GdprCountryInfo>) {
        val type = object : TypeToken<Map<String, GdprCountryInfo>>() {}.type
        val json = gson.toJson(mappings, type)
        sharedPreferences.edit().putString(PREF_GDPR_MAPPINGS_CACHE, json).apply()
    }

    /**
     * Get the timestamp (epoch millis) of the last GDPR mappings fetch.
     */
    fun getGdprMappingsLastFetched(): Long {
        // Returns 0 when no fetch time was ever stored.
        return sharedPreferences.getLong(PREF_GDPR_MAPPINGS_LAST_FETCHED, 0L)
    }

    /**
     * Set the timestamp (epoch millis) of the last GDPR mappings fetch.
     */
    fun setGdprMappingsLastFetched(timestamp: Long) {
        sharedPreferences.edit().putLong(PREF_GDPR_MAPPINGS_LAST_FETCHED, timestamp).apply()
    }

    /**
     * Writes any caller-chosen key into the same file, so a key passed here can overwrite one of
     * the named entries above.
     */
    fun setItemToPreferenceBoolean(key: String, value: Boolean) {
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getItemFromPreferenceBoolean(key: String): Boolean {
        // Missing keys read as false.
        return sharedPreferences.getBoolean(key, false)
    }

    fun setIABTCFAdvertiserConsentMode(enabled: Boolean) {
        // Stored as the strings "1" and "0", not as a boolean.
        val value = if (enabled) "1" else "0"
        sharedPreferences.edit()
            .putString(KEY_IABTCF_ADVERTISER_CONSENT_MODE, value)
            .apply()

        // Also write to the app's default shared preferences if the context is set
        val appContext = applicationContext
        // Without a stored application context the copy is skipped and only the SDK's own file is
        // updated.
        if (appContext != null) {
            // IAB TCF values are read by other libraries from the app's default SharedPreferences,
            // so the same value is copied there; clearAll does not remove this copy.
            PreferenceManager.getDefaultSharedPreferences(appContext)
                .edit()
                .putString(KEY_IABTCF_ADVERTISER_CONSENT_MODE, value)
                .apply()
        }
    }

    fun getIABTCFAdvertiserConsentMode(): String {
        // Returns "0" when never set.
        return sharedPreferences.getString(KEY_IABTCF_ADVERTISER_CONSENT_MODE, "0") ?: "0"
    }

    /**
     * SYNC: Mark that consent has been synced
     */
    fun markConsentSynced() {
        // Sets the synced flag and sync time; needsSync then returns false until setConsentedTo
        // saves new categories.
        sharedPreferences.edit()
            .putBoolean("consent_synced", true)
            .putLong("last_sync_time", System.currentTimeMillis())
            .apply()
    }

    /**
     * SYNC: Mark that we attempted to sync consent
     */
    fun markSyncAttempted() {
        // Records only the attempt time; consent_synced is untouched, so a failed attempt still
        // leaves needsSync true.
        sharedPreferences.edit()
            .putLong("last_sync_attempt", System.currentTimeMillis())
            .apply()
    }

    /**
     * SYNC: Check if consent needs to be synced
     */
    fun needsSync(): Boolean {
        // The missing flag defaults to true, so an install that never saved categories through
        // setConsentedTo never needs sync.
        val hasLocalConsent = !sharedPreferences.getBoolean("consent_synced", true)
        return hasLocalConsent && didUserConsent()
    }

    /**
     * Clear stored consent data
     */
    fun clearConsentSync() {
        // Clears categories, timestamp and consented flag through setConsentedTo; sync time keys
        // stay.
        setConsentedTo(null) // Clear all consent data
    }

    /**
     * TRANSLATION: Store customer translations
     */
    fun setCustomerTranslations(translations: Map<String, String>) {
        val json = gson.toJson(translations)
        sharedPreferences.edit()
            .putString("customer_translations", json)
            .apply()
    }

    /**
     * TRANSLATION: Get customer translations from storage
     */
    fun getCustomerTranslations(): Map<String, String>? {
        val json = sharedPreferences.getString("customer_translations", null) ?: return null
        return try {
            // Parsed into a generic Map and cast without checking element types; only a JSON
            // syntax or shape error reaches the catch and yields null.
            gson.fromJson(json, Map::class.java) as Map<String, String>
        } catch (e: Exception) {
            null
        }
    }

    /**
     * TRANSLATION: Store global translations
     */
    fun setGlobalTranslations(translations: Map<String, String>) {
        val json = gson.toJson(translations)
        sharedPreferences.edit()
            .putString("global_translations", json)
            .apply()
    }

    /**
     * TRANSLATION: Get global translations from storage
     */
    fun getGlobalTranslations(): Map<String, String>? {
        val json = sharedPreferences.getString("global_translations", null) ?: return null
        return try {
            // Same parsing as getCustomerTranslations, against the global key.
            gson.fromJson(json, Map::class.java) as Map<String, String>
        } catch (e: Exception) {
            null
        }
    }


/**
 * TRANSLATION: Update translation for specific language
 */
fun updateTranslation(languageCode: String, translations: TranslatedResourceBundle) {
    val translationsMap = mutableMapOf<String, String>()

    // Walks every key of the bundle's enumeration and copies its string value, so the stored JSON
    // is a flat key-to-string map.
    val keys = translations.keys
    while (keys.hasMoreElements()) {
        val key = keys.nextElement()
        translationsMap[key] = translations.getString(key)
    }

    val json = gson.toJson(translationsMap)
    // Keys are built from the code: "de" becomes translation_de and translation_de_timestamp.
    sharedPreferences.edit()
        .putString("translation_$languageCode", json)
        .putLong("translation_${languageCode}_timestamp", System.currentTimeMillis())
        .apply()
}

/**
 * TRANSLATION: Get translation for specific language
 */
fun getTranslation(languageCode: String): TranslatedResourceBundle? {
    // No stored entry for this code returns null, as does any parse or bundle creation error.
    val json = sharedPreferences.getString("translation_$languageCode", null) ?: return null
    return try {
        val translationsMap = gson.fromJson(json, Map::class.java) as Map<String, String>
        TranslatedResourceBundle.getInstanceSync(translationsMap, languageCode)
    } catch (e: Exception) {
        null
    }
}

    /**
     * Clear all preferences
     */
    fun clearAll() {
        // Removes every entry in this file, including id, config and translations; the copy in the
        // default preferences written by setIABTCFAdvertiserConsentMode stays.
        sharedPreferences.edit().clear().apply()
    }


}
