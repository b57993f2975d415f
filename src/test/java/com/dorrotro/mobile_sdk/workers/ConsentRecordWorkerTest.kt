package com.dorrotro.mobile_sdk.workers

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.repository.DorrotroRepositoryImpl
import com.dorrotro.standin.ConsentServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class ConsentRecordWorkerTest {

    @Test
    fun sendsConsentThatWasStoredOffline() {
        val server = ConsentServer.shared()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val preferences = DorrotroPreferences.getInstance(context)
        preferences.setConfig(DorrotroRepositoryImpl(ServiceGenerator.getInstance()).fetchConfigSync("demo-customer", "demo-config").body()!!)
        preferences.setConsentedTo(listOf(Category.Analytics))
        assertTrue(preferences.needsSync())

        WorkManager.initialize(context, Configuration.Builder().build())
        val request = ConsentRecordWorker.createWorkRequest().build()
        WorkManager.getInstance(context).enqueue(request)
        networkComesBack(context)

        var state: WorkInfo.State? = null
        for (i in 1..100) {
            state = WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state
            if (state.isFinished) break
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state)
        assertFalse(preferences.needsSync())
        val record = server.records().last()
        assertEquals("demo-radio.example", record["referer"])
        assertEquals(setOf("ESSENTIAL", "ANALYTICS"), (record["consented"] as List<*>).toSet())
    }

    /** Tells every registered network callback that a network with internet is available. */
    private fun networkComesBack(context: Context) {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivityManager).setNetworkCapabilities(network, capabilities)
        shadowOf(connectivityManager).networkCallbacks.forEach {
            it.onAvailable(network)
            it.onCapabilitiesChanged(network, capabilities)
        }
    }
}
