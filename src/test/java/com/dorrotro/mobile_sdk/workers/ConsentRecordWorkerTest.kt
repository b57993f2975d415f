/*
 * Checks the worker that uploads consent. One test stores consent offline and expects the worker
 * to post it once the network returns. The other checks that network callbacks leave an already
 * delayed sync request alone. Both reset the SDK and the local server first.
 */
package com.dorrotro.mobile_sdk.workers

import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.dorrotro.mobile_sdk.SdkTestSupport.context
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.SdkTestSupport.setNetwork
import com.dorrotro.mobile_sdk.SdkTestSupport.waitUntil
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.data.remote.service.ServiceGenerator
import com.dorrotro.mobile_sdk.repository.DorrotroRepositoryImpl
import com.dorrotro.mobile_sdk.util.NetworkMonitor
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentRecordWorkerTest {

    @Test
    fun sendsConsentThatWasStoredOfflineOnceTheNetworkIsBack() {
        val server = freshSdk()
        val preferences = DorrotroPreferences.getInstance(context)
        preferences.setConfig(DorrotroRepositoryImpl(ServiceGenerator.getInstance()).fetchConfigSync("demo-customer", "demo-config").body()!!)
        setNetwork(false)
        // Stored while offline, so the consent stays marked as needing a sync.
        preferences.setConsentedTo(listOf(Category.Analytics))
        assertTrue(preferences.needsSync())

        val request = ConsentRecordWorker.createWorkRequest().build()
        WorkManager.getInstance(context).enqueue(request)
        // Counted after enqueueing but while still offline, so the one extra record below comes
        // from the worker.
        val recordsBefore = server.records().size
        setNetwork(true)

        // A finished state may also be failed or cancelled, so the next line checks for success.
        waitUntil("the worker") { WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, WorkManager.getInstance(context).getWorkInfoById(request.id).get()!!.state)
        assertFalse(preferences.needsSync())
        assertEquals(recordsBefore + 1, server.records().size)
        val record = server.records().last()
        assertEquals("demo-radio.example", record["referer"])
        // Only Analytics was set, yet the record also holds Essential.
        assertEquals(setOf("ESSENTIAL", "ANALYTICS"), (record["consented"] as List<*>).toSet())
    }

    @Test
    fun networkCallbacksLeaveASyncThatIsUnderWayInPlace() {
        freshSdk()
        val preferences = DorrotroPreferences.getInstance(context)
        setNetwork(false)
        preferences.setConsentedTo(listOf(Category.Analytics))
        val workManager = WorkManager.getInstance(context)
        // A sync waiting for its next try, as after a server error; it replaces any left by earlier tests.
        val pending = ConsentRecordWorker.createWorkRequest().setInitialDelay(1, TimeUnit.HOURS).build()
        // result.get() blocks until the enqueue has been applied.
        workManager.enqueueUniqueWork("consent_record_sync", ExistingWorkPolicy.REPLACE, pending).result.get()
        // Monitoring starts after the delayed request is queued, so the network change below
        // reaches its callback with that request in place.
        NetworkMonitor.getInstance(context).startMonitoring()

        setNetwork(true)

        // The request is still waiting out its one-hour delay: the callback neither replaced it
        // nor ran it.
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(pending.id).get()?.state)
    }
}
