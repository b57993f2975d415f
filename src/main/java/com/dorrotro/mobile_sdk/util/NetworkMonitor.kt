/*
 * Watches for networks with internet capability and, whenever one appears or gains that
 * capability, schedules a background sync of unsynced consent records and then tells the
 * registered ConsentManager. getInstance shares one process-wide instance built from the
 * application context. startMonitoring and stopMonitoring register and unregister a single
 * callback, guarded by an atomic flag. setConsentManager must be called before network events
 * arrive for the manager to be notified, while sync scheduling happens either way.
 */
package com.dorrotro.mobile_sdk.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.workers.ConsentRecordWorker
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Monitors network connectivity to determine when consent records can be synced.
 * Schedules consent sync work when network becomes available.
 */
class NetworkMonitor private constructor(private val context: Context) {

    private val connectivityManager: ConnectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Held weakly so this long-lived singleton does not keep the ConsentManager alive; once the
     * manager is collected, notifyConsentManager does nothing.
     */
    private var consentManagerRef: WeakReference<ConsentManager>? = null

    fun setConsentManager(consentManager: ConsentManager) {
        consentManagerRef = WeakReference(consentManager)
    }

    private val isRegistered = AtomicBoolean(false)

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {

        // onAvailable and onCapabilitiesChanged can both fire for the same network, so the sync
        // check may run several times; the unique-work policy in checkPendingConsent absorbs the
        // repeats.
        override fun onAvailable(network: Network) {
            checkPendingConsent()
            notifyConsentManager()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            val hasInternet = networkCapabilities.hasCapability(
                NetworkCapabilities.NET_CAPABILITY_INTERNET
            )
            if (hasInternet) {
                checkPendingConsent()
                notifyConsentManager()
            }
        }
    }

    fun startMonitoring() {
        // Only the caller that flips the flag from false to true registers, so repeated or
        // concurrent calls add no second callback.
        if (isRegistered.compareAndSet(false, true)) {
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()

            connectivityManager.registerNetworkCallback(request, networkCallback)
        }
    }

    fun stopMonitoring() {
        // The flag is cleared before unregistering, so even if unregistering throws, a later
        // startMonitoring will register again.
        if (isRegistered.compareAndSet(true, false)) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
                DorrotroLogger.d("NetworkMonitor stopped")
            } catch (e: Exception) {
                DorrotroLogger.e("Error unregistering network callback", e)
            }
        }
    }

    private fun checkPendingConsent() {
        try {
            val prefs = DorrotroPreferences.getInstance(context)
            if (prefs.needsSync()) {
                DorrotroLogger.i("Network available and unsynced consent found, scheduling sync")

                // Pass the stored customer/config IDs to the sync worker
                val config = prefs.getConfig()
                val dataBuilder = Data.Builder()
                // With no stored config the worker receives empty input data, and when several
                // domains are stored only the first is passed.
                if (config != null) {
                    dataBuilder.putString("customerId", config.customerId)
                    dataBuilder.putString("configId", config.configId)
                    if (config.domains.isNotEmpty()) {
                        dataBuilder.putString("consentingDomain", config.domains.first())
                    }
                }

                val workRequest = ConsentRecordWorker.createWorkRequest()
                    .setInputData(dataBuilder.build())
                    .build()

                // KEEP leaves a pending or running sync under this name alone, so repeated network
                // events leave exactly one request and never abort one that is under way.
                WorkManager.getInstance(context).enqueueUniqueWork(
                    "consent_record_sync",
                    ExistingWorkPolicy.KEEP,
                    workRequest
                )
            }
        } catch (e: Exception) {
            // Failures from preferences or WorkManager are logged and not rethrown into the
            // connectivity callback.
            DorrotroLogger.e("Error checking pending consent", e)
        }
    }

    private fun notifyConsentManager() {
        consentManagerRef?.get()?.onNetworkAvailable()
    }

    companion object {
        private var instance: NetworkMonitor? = null

        fun getInstance(context: Context): NetworkMonitor {
            // Double-checked creation means the first caller's context decides the instance, and
            // only its applicationContext is kept, so an Activity passed here is not retained.
            return instance ?: synchronized(this) {
                instance ?: NetworkMonitor(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }
}
