package com.dorrotro.mobile_sdk

import android.os.Parcel
import android.preference.PreferenceManager
import com.dorrotro.mobile_sdk.SdkTestSupport.awaitSettled
import com.dorrotro.mobile_sdk.SdkTestSupport.context
import com.dorrotro.mobile_sdk.SdkTestSupport.demoManager
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.SdkTestSupport.setNetwork
import com.dorrotro.mobile_sdk.SdkTestSupport.waitUntil
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.data.preferences.DorrotroPreferences
import com.dorrotro.mobile_sdk.util.HashingUtils
import com.dorrotro.standin.ConsentServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConsentManagerTest {
    private lateinit var server: ConsentServer
    private val managers = mutableListOf<ConsentManager>()

    @Before
    fun setUp() {
        server = freshSdk()
    }

    @After
    fun tearDown() {
        managers.forEach { it.close() }
    }

    private fun ready(manager: ConsentManager = demoManager()): ConsentManager {
        managers += manager
        val state = awaitSettled(manager)
        assertTrue("state was $state", state is ConsentManagerState.Ready)
        return manager
    }

    /**
     * A failed store throws an AssertionError from the callback instead of recording a result.
     */
    private class Recorder : ConsentManager.OnConsentStoredListener() {
        val stored = mutableListOf<Set<Category>>()
        override fun onSuccess(categories: Set<Category>) { stored += categories }
        override fun onFailure(throwable: Throwable) = throw AssertionError(throwable)
    }

    private fun store(manager: ConsentManager, vararg categories: Category) {
        val recorder = Recorder()
        manager.storeConsent(categories.toSet(), recorder)
        // Waits for onSuccess while waitUntil runs the main looper that delivers it.
        waitUntil("the stored consent") { recorder.stored.isNotEmpty() }
    }

    @Test
    fun buildsReadyWithTheServersConfigTranslationsAndMappingsAndRecordsUsageOnceADay() {
        val usageBefore = server.usageCount("demo-customer", "demo-config")
        val manager = ready()

        assertEquals("demo-customer", manager.config.customerId)
        // demoManager passes no country code, so these values are resolved by the manager rather
        // than given by the builder.
        assertEquals("DE", manager.getCountryCode())
        assertEquals("BE", manager.getRegion())
        assertEquals("two", manager.getVariant())
        assertEquals("Accept all", manager.loadedTranslations!!.getString("buttons.acceptAll"))
        assertEquals("Your privacy choices", manager.loadedTranslations!!.getString("drawer.header"))
        assertTrue(runBlocking { manager.isGdprApplicable("DE") })
        assertFalse(runBlocking { manager.isGdprApplicable("ZZ") })
        waitUntil("the usage record") { server.usageCount("demo-customer", "demo-config") == usageBefore + 1 }

        ready()
        // Gives a second usage record time to arrive, so the unchanged count shows that a second
        // manager on the same day records none.
        Thread.sleep(300)
        assertEquals(usageBefore + 1, server.usageCount("demo-customer", "demo-config"))
    }

    @Test
    fun setterStyleBuilderBuildsTheSameManager() {
        val manager = ready(
            ConsentManager.Builder(context)
                .setCustomerId("demo-customer")
                .setConfigId("demo-config")
                .setConsentingDomain("demo-radio.example")
                .setCountryCode("CA")
                .setLanguageCode("fr")
                .setShouldAutoShowDialog(false)
                .build()
        )

        assertEquals("demo-config", manager.configId)
        assertEquals("CA", manager.getCountryCode())
        assertEquals("fr", manager.languageCode)
        assertTrue("TCF applies in Canada", runBlocking { manager.isTcfApplicable("CA") })
    }

    @Test
    fun withoutNetworkItIsOfflineWithAFallbackConfigUntilTheNetworkIsBack() {
        // Cut before the manager is built, so its first configuration fetch finds no network.
        setNetwork(false)
        val manager = demoManager().also { managers += it }

        val state = awaitSettled(manager)

        assertTrue("state was $state", state is ConsentManagerState.Offline)
        val fallback = state.getConfigOrNull()!!
        assertEquals("demo-config", fallback.configId)
        assertEquals(listOf("demo-radio.example"), fallback.domains)

        setNetwork(true)
        // The same manager reaches Ready on its own once the network returns; no rebuild is
        // needed.
        waitUntil("Ready once the network is back") { manager.managerState.value is ConsentManagerState.Ready }
    }

    @Test
    fun aServerErrorGivesErrorWithAFallbackConfig() {
        val manager = ConsentManager.Builder().with(context).customerId("demo-customer").configId("no-such-config")
            .consentingDomain("demo-radio.example").autoShowDialog(false).build().also { managers += it }

        val state = awaitSettled(manager)

        assertTrue("state was $state", state is ConsentManagerState.Error)
        assertEquals("no-such-config", state.getConfigOrNull()!!.configId)
    }

    @Test
    fun storedConsentIsSavedRecordedAndSentToGoogleConsentMode() {
        val google = mutableListOf<Map<String, String>>()
        val manager = ready(
            ConsentManager.Builder().with(context).customerId("demo-customer").configId("demo-config")
                .consentingDomain("demo-radio.example").extUsrData("listener-42").autoShowDialog(false)
                .googleConsentModeCallback(object : GoogleConsentModeCallback {
                    override fun onGoogleConsentUpdate(consentMap: Map<String, String>) { google += consentMap }
                }).build()
        )
        // Baseline taken after Ready, so only the record of the following store is counted.
        val recordsBefore = server.records().size

        store(manager, Category.Analytics)

        assertEquals(setOf(Category.Essential, Category.Analytics), manager.getConsentedCategories())
        waitUntil("the record") { server.records().size == recordsBefore + 1 }
        val record = server.records().last()
        assertEquals("demo-radio.example", record["referer"])
        // The record carries the categories given; Essential is added only to the stored choice.
        assertEquals(listOf("ANALYTICS"), record["consented"])
        // The external user data is sent hashed together with the customer and config ids, not as
        // given.
        assertEquals(HashingUtils.hashExtUsrData("demo-customer", "demo-config", "listener-42"), record["extUsrData"])
        waitUntil("Google Consent Mode") { google.isNotEmpty() }
        // With Analytics given and no other optional category, analytics_storage is granted and
        // ad_storage denied.
        assertEquals("granted", google.last()["analytics_storage"])
        assertEquals("denied", google.last()["ad_storage"])
    }

    @Test
    fun tcfStringFollowsTheVendorChoicesAndIsPublishedForOtherSdks() {
        val manager = ready()
        // TCF becomes active some time after Ready, so the test waits for it before reading the
        // string.
        waitUntil("TCF") { manager.isIabActive() }
        val before = manager.getTcfString()!!

        // Consenting to vendor 12 re-encodes the TC string, which the following lines decode.
        manager.tcfStateManager!!.toggleVendor(12, true)

        val after = manager.getTcfString()!!
        assertNotEquals(before, after)
        val decoded = manager.getDecodedTcStringInfo()!!
        assertEquals(48, decoded.vendorListVersion)
        assertEquals("EN", decoded.consentLanguage)
        assertEquals(listOf(12), decoded.vendorConsents)
        // The string is also written under IABTCF_TCString in the default shared preferences, the
        // key that other SDKs read.
        assertEquals(after, PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_TCString", null))
    }

    @Test
    fun consentExpiresAfterTheCountrysExpirationAndIsCleared() {
        val manager = ready(demoManager(countryCode = "DE"))
        // 15 552 000 seconds is 180 days, the expiration for DE.
        assertEquals(15552000L, manager.getConsentExpirationSeconds())
        assertFalse(manager.hasUserConsented())
        assertEquals(setOf(Category.Essential), manager.getConsentedCategories())
        store(manager, Category.Marketing)
        assertTrue(manager.hasUserConsented())
        // Returns false while the consent is still valid, since there is nothing to clear.
        assertFalse(manager.clearExpiredConsent())

        // Backdates the consent to 15 552 001 seconds ago, one second past expiration; commit
        // writes synchronously, so the next reads see it.
        context.getSharedPreferences("DorrotroPreferences", 0).edit()
            .putLong("key_consent_timestamp", System.currentTimeMillis() - 15552001L * 1000).commit()

        // Expired consent already reads as no consent, with only Essential, before
        // clearExpiredConsent is called.
        assertFalse(manager.hasUserConsented())
        assertEquals(setOf(Category.Essential), manager.getConsentedCategories())
        assertTrue(manager.clearExpiredConsent())
        waitUntil("the cleared consent") { !DorrotroPreferences.getInstance(context).didUserConsent() }
    }

    @Test
    fun remoteConsentReachesASecondInstallOfTheSameUser() {
        val first = ready(demoManager(extUsrData = "listener-7"))
        store(first, Category.Personalization)
        val user = HashingUtils.hashExtUsrData("demo-customer", "demo-config", "listener-7")
        waitUntil("the record") { server.records().any { it["extUsrData"] == user } }
        first.close()

        freshSdk()
        // Wiping the SDK's preferences as well leaves the server's record as the only copy of the
        // consent, as on a new install.
        context.getSharedPreferences("DorrotroPreferences", 0).edit().clear().commit()
        val second = ready(demoManager(extUsrData = "listener-7"))

        // The second manager, built with the same external user data, obtains the consent from the
        // server.
        waitUntil("the remote consent") { second.hasUserConsented() }
        assertEquals(setOf(Category.Essential, Category.Personalization), second.getConsentedCategories())
    }

    @Test
    fun consentGivenOfflineIsSentOnceTheNetworkIsBack() {
        val manager = ready()
        // Cut after Ready, so the configuration is loaded but the consent record cannot be sent.
        setNetwork(false)
        val recordsBefore = server.records().size

        store(manager, Category.Analytics)
        Thread.sleep(300)
        assertEquals(recordsBefore, server.records().size)
        // With no record sent, the preferences mark the consent as still needing sync.
        assertTrue(DorrotroPreferences.getInstance(context).needsSync())

        setNetwork(true)
        // A worker sends the pending record once the network returns and then clears the sync
        // mark.
        waitUntil("the record sent by the worker") { server.records().size == recordsBefore + 1 }
        waitUntil("the sync mark") { !DorrotroPreferences.getInstance(context).needsSync() }
    }

    @Test
    fun refetchUpdateConfigurationAndLocaleChange() {
        val manager = ready()

        // Returns false for the ids already in use and true when they change, which starts a new
        // load; the unknown config below settles to Error.
        assertFalse(manager.updateConfiguration("demo-customer", "demo-config"))
        manager.handleLocaleChange("de")
        assertEquals("de", manager.languageCode)

        assertTrue(manager.updateConfiguration("demo-customer", "no-such-config"))
        assertTrue(awaitSettled(manager) is ConsentManagerState.Error)
        manager.updateConfiguration("demo-customer", "demo-config")
        waitUntil("Ready after the update") { manager.managerState.value is ConsentManagerState.Ready }

        store(manager, Category.Analytics)
        // Wipes the stored consent at once, after which the manager settles to Ready again.
        manager.clearPreferencesForDebug()
        assertFalse(DorrotroPreferences.getInstance(context).didUserConsent())
        waitUntil("Ready after the reset") { manager.managerState.value is ConsentManagerState.Ready }
    }

    @Test
    fun survivesAParcelRoundTrip() {
        val manager = ready()
        // Set on the original so the round trip shows that the parcel carries it.
        manager.variantOverride = "three"

        val parcel = Parcel.obtain()
        manager.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // The copy is a manager of its own and is closed in tearDown too.
        val copy = ConsentManager.CREATOR.createFromParcel(parcel).also { managers += it }
        parcel.recycle()

        assertEquals("demo-customer", copy.customerId)
        assertEquals("demo-config", copy.configId)
        assertEquals("demo-radio.example", copy.consentingDomain)
        assertEquals("three", copy.variantOverride)
        assertEquals(manager.managerState.value, copy.managerState.value)
    }
}
