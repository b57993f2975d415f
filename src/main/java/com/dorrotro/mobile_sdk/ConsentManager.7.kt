package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.repository.DorrotroRepository
import com.dorrotro.mobile_sdk.util.NetworkMonitor
import com.dorrotro.mobile_sdk.util.DorrotroLogger
import com.dorrotro.mobile_sdk.util.Utils
import com.dorrotro.mobile_sdk.util.createFallbackConfig
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Headers

class ConsentManager : Parcelable {
    internal lateinit var context: Context
    private lateinit var languageCode: String
    private lateinit var extUsrData: String
    private lateinit var consentingDomain: String
    private var _countryCode: String? = null  // Optional country override provided by user
    private var variantOverride: String? = null
    private var shouldAutoShowDialog: Boolean = false

    private var isRecordingUsage: Boolean = false

    private lateinit var _managerState: MutableStateFlow<ConsentManagerState>
    private lateinit var managerState: StateFlow<ConsentManagerState>

    lateinit var config: Config

    private lateinit var dorrotroPreferences: DorrotroPreferences
    private lateinit var dorrotroRepository: DorrotroRepository

    // Use SupervisorJob so child job failures don't automatically cancel their siblings.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Mutex for system-level usage recording tracking
    private lateinit var recordUsageMutex: Mutex

    // Cache for loaded translations
    private var loadedTranslations: TranslatedResourceBundle? = null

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
        state.configOrNull?.let { return it }

        // 2. If not ready/loaded, log warning
        DorrotroLogger.w("getCurrentConfig() called before ConsentManager is ready (state: $state). Using fallback config.")

        // 3. Create fallback
        val fallback = createFallbackConfig(getCustomerId(), getConfigId(), consentingDomain)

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
        val state = managerState.first { it !is ConsentManagerState.Initializing && it !is ConsentManagerState.Uninitialized }
        state.configOrNull?.let { return it }

        // Fallback
        DorrotroLogger.e("Failed to obtain config after initialization (state: $state). Using fallback config.")
        val fallback = createFallbackConfig(getCustomerId(), getConfigId(), consentingDomain)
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

    internal fun getCustomerTranslations(): Map<String, String> {
        return dorrotroPreferences.getCustomerTranslations()
    }

    internal fun getGlobalTranslations(): Map<String, String> {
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
                            val response = dorrotroRepository.recordUsageSuspend(getCustomerId(), getConfigId())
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
            Utils()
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
        parcel.writeString(getCustomerId())
        parcel.writeString(getConfigId())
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
}
