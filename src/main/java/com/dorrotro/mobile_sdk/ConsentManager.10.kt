package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.util.NetworkUtils
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.getConsentingPlatform
import com.dorrotro.mobile_sdk.workers.ConsentRecordWorker
import kotlin.jvm.JvmStatic

class ConsentManager private constructor(builder: Builder) : Parcelable {

    internal val context: Context = builder.context.applicationContext
    private val consentingDomain: String = builder.consentingDomain
    private val extUsrData: String? = builder.extUsrData
    private var languageCode: String? = builder.languageCode
    private val shouldAutoShowDialog: Boolean = builder.shouldAutoShowDialog
    private val autoShowConsentResultListener: ConsentDialog.OnConsentResultListener? = builder.autoShowConsentResultListener
    private var googleConsentModeCallback: GoogleConsentModeCallback? = builder.googleConsentModeCallback
    private var testingModeExpirationSeconds: Int? = builder.testingModeExpirationSeconds

    private val dorrotroRepository: DorrotroRepository = DorrotroRepository(context)
    private val dorrotroPreferences: DorrotroPreferences = DorrotroPreferences(context)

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
                getCustomerId(),
                getConfigId(),
                consentingDomain,
                context.getConsentingPlatform()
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
                getCustomerId(),
                getConfigId(),
                dorrotroPreferences.getUUID(),
                extUsrData,
                ArrayList(categoriesToStore),
                context.getConsentingPlatform()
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
     * consentingDomain, customerId and configId are lateinit. Calling their getters, or building a
     * manager that reads them, before the matching setter throws
     * UninitializedPropertyAccessException.
     */
    class Builder(val context: Context) {
        internal lateinit var consentingDomain: String
        internal lateinit var customerId: String
        internal lateinit var configId: String
        internal var extUsrData: String? = null
        internal var countryCode: String? = null
        internal var languageCode: String? = null
        internal var shouldAutoShowDialog: Boolean = false
        internal var autoShowConsentResultListener: ConsentDialog.OnConsentResultListener? = null
        internal var googleConsentModeCallback: GoogleConsentModeCallback? = null
        internal var testingModeExpirationSeconds: Int? = null
        private var debugMode: Boolean = false

        fun setConsentingDomain(consentingDomain: String): Builder {
            this.consentingDomain = consentingDomain
            return this
        }

        fun getConsentingDomain(): String {
            return consentingDomain
        }

        fun getCustomerId(): String {
            return customerId
        }

        fun getConfigId(): String {
            return configId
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
            DorrotroLogger.setDebugLoggingEnabled(debugMode)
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
     * listenerMap lives in the companion, so it is shared by every ConsentManager instance. Its
     * entries outlive any single one and are kept until removed.
     */
    companion object CREATOR : Parcelable.Creator<ConsentManager> {
        private val listenerMap: MutableMap<String, OnConsentStoredListener> = mutableMapOf()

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
            DorrotroLogger.setDebugLoggingEnabled(enabled)
        }

        /**
         * Returns whether debug logging is currently enabled.
         *
         * @return true if debug logging is enabled, false otherwise
         */
        @JvmStatic
        fun isDebugLoggingEnabled(): Boolean {
            return DorrotroLogger.isDebugLoggingEnabled()
        }

        /**
         * Returns the set of supported language codes for the consent dialog.
         *
         * Use these values with [Builder.setLanguageCode].
         */
        @JvmStatic
        fun getSupportedLocales(): Set<String> = SUPPORTED_LOCALES_SET
    }

    /**
     * A return of 0 declares no file descriptors among the parcelled contents.
     */
    override fun describeContents(): Int {
        return 0
    }

    abstract class OnConsentStoredListener {
        /**
         * The default only logs. Subclasses override it to react before the server confirms.
         */
        open fun onPending(categories: Set<Category>) {
            DorrotroLogger.i("Consent stored locally, pending server confirmation.")
        }
        abstract fun onSuccess(categories: Set<Category>)
        abstract fun onFailure(throwable: Throwable)
    }
}
