package com.dorrotro.mobile_sdk.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.fragment.app.FragmentActivity
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.ConsentManagerState
import com.dorrotro.mobile_sdk.SdkTestSupport.awaitSettled
import com.dorrotro.mobile_sdk.SdkTestSupport.demoManager
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.SdkTestSupport.waitUntil
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.standin.ConsentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class ConsentDialogUiTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ConsentServer
    private lateinit var manager: ConsentManager
    private lateinit var activity: ActivityController<FragmentActivity>
    private val accepted = mutableListOf<List<Category>>()
    private var denied = 0

    private val listener = object : ConsentDialog.OnConsentResultListener {
        override fun onAccept(consentedTo: List<Category>) { accepted += consentedTo }
        override fun onDeny() { denied++ }
    }

    @Before
    fun setUp() {
        server = freshSdk()
        manager = demoManager()
        assertTrue(awaitSettled(manager) is ConsentManagerState.Ready)
        waitUntil("TCF") { manager.isIabActive() }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        activity.pause().stop().destroy()
        manager.close()
    }

    @Test
    fun acceptAllInTheDialogStoresEveryCategory() {
        ConsentDialog.Builder(activity.get(), manager).setOnConsentResultListener(listener).showAsDialog(activity.get().supportFragmentManager)
        compose.waitForIdle()

        compose.onNodeWithText("Accept all").performClick()

        waitUntil("onAccept") { accepted.isNotEmpty() }
        assertEquals(setOf(Category.Essential, Category.Marketing, Category.Personalization, Category.Analytics, Category.Storage), accepted.single().toSet())
        assertTrue(manager.hasUserConsented())
    }
}
