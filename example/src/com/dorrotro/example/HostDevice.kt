package com.dorrotro.example

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.Configuration
import androidx.work.WorkManager
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** What the device does for a host app under Robolectric: its network and WorkManager's start. */
object HostDevice {
    /**
     * Switches the network off, or on with internet and tells every registered callback, as
     * Android does when a network comes up.
     */
    fun setNetwork(context: Context, available: Boolean) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // Requires an active network. Throws if there is none.
        val network = connectivityManager.activeNetwork!!
        // These replace the network's capabilities. When off, it has none, so no internet.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (available) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        // Callbacks are told only when the network comes on. Switching it off sends no onLost.
        if (available) {
            shadowOf(connectivityManager).networkCallbacks.forEach {
                it.onAvailable(network)
                it.onCapabilitiesChanged(network, capabilities)
            }
        }
    }

    /**
     * Starts WorkManager as the app's start-up would (Robolectric runs no androidx.startup). The
     * process name WorkManager reads is fixed for the JVM, while each test's application is new.
     */
    fun startWorkManager(context: Context) {
        // WorkManager throws if it is initialised twice, so this runs once per test application.
        WorkManager.initialize(context, Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build())
    }
}
