package com.dorrotro.mobile_sdk

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.dorrotro.example.HostDevice
import com.dorrotro.mobile_sdk.data.cache.GdprCountryCache
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.util.NetworkMonitor
import com.dorrotro.standin.ConsentServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Test helpers: a fresh SDK against the consent server stand-in for every test. */
object SdkTestSupport {
    /**
     * Read on each use: Robolectric gives every test a new application, so a value kept from an
     * earlier test would point at that test's application.
     */
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * Starts the stand-in, forgets the SDK's process-wide singletons of the previous test (they
     * hold that test's application), gives WorkManager a fresh start, as app start-up would, and
     * connects the device to a network with internet.
     */
    fun freshSdk(): ConsentServer {
        val server = ConsentServer.shared()
        // The fields are cleared by reflection, so renaming any of them makes every test fail at
        // start-up with NoSuchFieldException.
        listOf(
            DorrotroPreferences::class.java to "instance",
            DorrotroPreferences::class.java to "applicationContext",
            GdprCountryCache::class.java to "INSTANCE",
            NetworkMonitor::class.java to "instance"
        ).forEach { (type, field) -> type.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
        TranslatedResourceBundle.clearAllInstances()
        // Clearing the delegate first lets the start below set up a new WorkManager for this
        // test's application.
        WorkManagerImpl.setDelegate(null)
        HostDevice.startWorkManager(context)
        setNetwork(true)
        return server
    }

    fun demoManager(extUsrData: String? = null, countryCode: String? = null): ConsentManager =
        ConsentManager.Builder()
            .with(context)
            .customerId("demo-customer")
            .configId("demo-config")
            .consentingDomain("demo-radio.example")
            .extUsrData(extUsrData)
            .countryCode(countryCode)
            .languageCode("en")
            .autoShowDialog(false)
            .build()

    /** Runs the main looper until the condition holds (coroutines post their Main work there). */
    fun waitUntil(what: String, seconds: Int = 20, condition: () -> Boolean) {
        // A wall-clock deadline, because the condition may wait on background threads; the 20 ms
        // sleeps give them time between looper runs.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    fun awaitSettled(manager: ConsentManager): ConsentManagerState {
        // isAwaitConfigReady decides which states count as settled; callers still check for Ready
        // themselves.
        waitUntil("a settled state") { isAwaitConfigReady(manager.managerState.value) }
        return manager.managerState.value
    }

    fun setNetwork(available: Boolean) = HostDevice.setNetwork(context, available)
}
