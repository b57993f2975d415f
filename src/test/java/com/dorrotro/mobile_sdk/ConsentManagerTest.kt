package com.dorrotro.mobile_sdk

import com.dorrotro.mobile_sdk.SdkTestSupport.awaitSettled
import com.dorrotro.mobile_sdk.SdkTestSupport.demoManager
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.SdkTestSupport.waitUntil
import com.dorrotro.standin.ConsentServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    private lateinit var server: ConsentServer

    @Before
    fun setUp() {
        server = freshSdk()
    }

    @Test
    fun buildsReadyWithTheServersConfigTranslationsAndMappings() {
        val usageBefore = server.usageCount("demo-customer", "demo-config")
        val manager = demoManager()

        val state = awaitSettled(manager)

        assertTrue("state was $state", state is ConsentManagerState.Ready)
        assertEquals("demo-customer", (state as ConsentManagerState.Ready).config.customerId)
        assertEquals("DE", manager.getCountryCode())
        assertEquals("two", manager.getVariant())
        assertEquals("Accept all", manager.loadedTranslations!!.getString("buttons.acceptAll"))
        assertTrue(runBlocking { manager.isGdprApplicable("DE") })
        waitUntil("the usage record") { server.usageCount("demo-customer", "demo-config") == usageBefore + 1 }
        manager.close()
    }
}
