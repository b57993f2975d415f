/*
 * Exercises the consent UI under Robolectric. setUp starts a fresh SDK with its local server,
 * waits until the demo manager is Ready with IAB active, and builds a bare activity. Each test
 * then opens a dialog through the builder, clicks visible texts, and checks the listener's
 * callbacks, the manager's stored categories and the records the server received. show and click
 * pump the main looper and wait for Compose to go idle, so every assertion sees settled UI.
 */
package com.dorrotro.mobile_sdk.ui

import android.os.Looper
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.SavedStateHandle
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.ConsentManagerState
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.SdkTestSupport.awaitSettled
import com.dorrotro.mobile_sdk.SdkTestSupport.demoManager
import com.dorrotro.mobile_sdk.SdkTestSupport.freshSdk
import com.dorrotro.mobile_sdk.SdkTestSupport.waitUntil
import com.dorrotro.mobile_sdk.data.model.Category
import com.dorrotro.mobile_sdk.ui.consent_categories.StoragePreferenceDialog
import com.dorrotro.mobile_sdk.ui.consent_variant.ConsentDialog
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel
import com.dorrotro.standin.ConsentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConsentDialogUiTest {
    /**
     * An empty rule launches no activity of its own; the nodes it queries come from the dialogs
     * the tests show in the Robolectric activity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var server: ConsentServer
    private lateinit var manager: ConsentManager
    private lateinit var activity: ActivityController<FragmentActivity>
    /**
     * Each onAccept call adds one list, so single() below also checks that the dialog accepted
     * exactly once; JUnit builds a fresh test object per test, so these start empty.
     */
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
        // Later tests depend on IAB, for the vendor list and the TC string, so setUp waits for it
        // as well as for Ready.
        waitUntil("TCF") { manager.isIabActive() }
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup()
    }

    @After
    fun tearDown() {
        // Ends the activity's lifecycle so that its fragments, the consent dialog among them, are
        // gone before the manager is closed.
        activity.pause().stop().destroy()
        manager.close()
        // Robolectric empties the main looper between tests; Compose work still queued there
        // would be lost and leave Compose waiting in the next test, so it runs now.
        repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
    }

    private fun consentDialog() = ConsentDialog.Builder(activity.get(), manager).setOnConsentResultListener(listener)

    /**
     * The lambda picks how the dialog is presented: as a dialog, a fragment or a bottom sheet.
     */
    private fun show(show: (ConsentDialog.Builder) -> Unit) {
        show(consentDialog())
        // Lets the fragment transaction and the first frames run, as the device's clock would.
        repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        compose.waitForIdle()
    }

    private fun click(text: String, scroll: Boolean = true) {
        // onFirst takes the first match where a text appears in several nodes, and scrolling first
        // brings an off-screen node into view so the click lands on it; pass scroll = false for a
        // node such as Save that is clicked without it.
        compose.onAllNodesWithText(text).onFirst().apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /**
     * The consented field of the newest record the server stored, which is a list of category
     * keys.
     */
    private fun lastRecord(): List<*> = server.records().last()["consented"] as List<*>

    @Test
    fun dialogShowsTheConfigsTextsAndAcceptAllStoresEveryCategory() {
        show { it.showAsDialog(activity.get().supportFragmentManager) }
        compose.onNodeWithText("We and our 3 partners", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Manage preferences").assertIsDisplayed()
        compose.onNodeWithText("Reject non-essential").assertIsDisplayed()
        compose.onNodeWithText("Cookie policy").assertIsDisplayed()
        // Counted before the click so that the wait below looks for exactly one new record.
        val records = server.records().size

        click("Accept all")

        waitUntil("onAccept") { accepted.isNotEmpty() }
        val all = setOf(Category.Essential, Category.Marketing, Category.Personalization, Category.Analytics, Category.Storage)
        assertEquals(all, accepted.single().toSet())
        assertEquals(all, manager.getConsentedCategories())
        waitUntil("the record") { server.records().size == records + 1 }
        assertEquals(all.map { it.key }.toSet(), lastRecord().toSet())
    }

    @Test
    fun rejectNonEssentialInTheFragmentStoresOnlyEssentialAndBringsBackTheHostsFragment() {
        val fragments = activity.get().supportFragmentManager
        val hostFragment = Fragment()
        // commitNow adds the host's fragment at once, so it is in place before the consent
        // fragment is shown over the content view.
        fragments.beginTransaction().add(android.R.id.content, hostFragment).commitNow()
        show { it.showAsFragment(fragments) }
        // Showing the dialog as a fragment takes the host's fragment off the content view.
        assertFalse(hostFragment.isAdded)

        click("Reject non-essential")

        waitUntil("onDeny") { denied == 1 }
        assertEquals(setOf(Category.Essential), manager.getConsentedCategories())
        assertTrue(accepted.isEmpty())
        waitUntil("the host's fragment") { hostFragment.isAdded }
        // The host's fragment comes back without leaving any back stack entry behind.
        assertEquals(0, fragments.backStackEntryCount)
    }

    @Test
    fun denyAllInVariantSixRejectsWhatWasGranted() {
        // Grants two categories first so that the denial has something to take back; onFailure
        // rethrows the error as an AssertionError.
        manager.storeConsent(setOf(Category.Analytics, Category.Marketing), object : ConsentManager.OnConsentStoredListener() {
            override fun onSuccess(categories: Set<Category>) {}
            override fun onFailure(throwable: Throwable) = throw AssertionError(throwable)
        })
        waitUntil("the stored consent") { manager.getConsentedCategories().contains(Category.Marketing) }
        // Picks variant six, whose deny button reads Continue without accepting.
        manager.variantOverride = "six"
        show { it.showAsDialog(activity.get().supportFragmentManager) }

        click("Continue without accepting")

        waitUntil("the denial") { manager.getConsentedCategories() == setOf(Category.Essential) }
    }

    @Test
    fun acceptAllInTheBottomSheet() {
        show { it.showAsBottomSheet(activity.get().supportFragmentManager) }

        click("Accept all")

        waitUntil("onAccept") { accepted.isNotEmpty() }
        assertTrue(manager.hasUserConsented())
    }

    @Test
    fun managePreferencesOpensTheCategoriesWhereASwitchAndSaveStoreThatChoice() {
        show { it.showAsDialog(activity.get().supportFragmentManager) }

        click("Manage preferences")
        compose.onNodeWithText("Your privacy choices").assertIsDisplayed()
        // With IAB the rows are Storage, Marketing, Personalization, then Analytics (its stack's name).
        compose.onNodeWithText("Advertising and content measurement").assertExists()
        // Index 3 is the fourth switch, Analytics, in the row order above: Storage is 0, Marketing
        // 1 and Personalization 2.
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[3].performScrollTo().performClick()
        click("Save", scroll = false)

        waitUntil("onAccept") { accepted.isNotEmpty() }
        // Essential is included though it has no switch row, and the other three rows add nothing,
        // so their switches start off.
        assertEquals(setOf(Category.Essential, Category.Analytics), accepted.single().toSet())
        assertEquals(setOf(Category.Essential, Category.Analytics), manager.getConsentedCategories())
    }

    @Test
    fun storagePreferenceDialogOpensOnTheCategories() {
        StoragePreferenceDialog.Builder(activity.get(), manager).showAsDialog(activity.get().supportFragmentManager)
        compose.waitForIdle()

        compose.onNodeWithText("Your privacy choices").assertIsDisplayed()
        compose.onNodeWithText("Save").assertExists()
        // Counting the matching nodes checks absence: this dialog opens straight on the
        // categories, with no Manage preferences button.
        assertEquals(0, compose.onAllNodesWithText("Manage preferences").fetchSemanticsNodes().size)
    }

    @Test
    fun thirdPartiesListTheVendorsAndAVendorSwitchChangesTheTcString() {
        show { it.showAsDialog(activity.get().supportFragmentManager) }
        click("Manage preferences")
        // Taken after the preferences page opens but before any vendor switch changes.
        val before = manager.getTcfString()

        click("Third parties")
        compose.onNodeWithText("Northwind Ads").assertExists()
        compose.onNodeWithText("Contoso Analytics").assertExists()
        compose.onNodeWithText("Fabrikam Measurement").assertExists()
        compose.onAllNodes(isToggleable()).onFirst().performScrollTo().performClick()
        compose.waitForIdle()

        assertNotEquals(before, manager.getTcfString())
        // Only vendor 12, the first of the config's vendors 12, 40 and 91, now has consent, so the
        // vendor switches start off.
        assertEquals(listOf(12), manager.getDecodedTcStringInfo()!!.vendorConsents)

        // Each expanded vendor shows its own details; Fabrikam sets no cookie max age.
        repeat(3) { compose.onAllNodesWithText("Purposes and features")[it].performScrollTo().performClick() }
        compose.waitForIdle()
        compose.onNodeWithText("365 days").assertExists()
        compose.onNodeWithText("30 days").assertExists()
    }

    @Test
    fun iabNamesSkipAFeatureWithoutATranslation() {
        val translations = manager.loadedTranslations!!
        // Maps every translated key to its text, minus the name of feature 3.
        val names = translations.keySet().associateWith { translations.getString(it) } - "iab.features.3.name"
        val viewModel = RootConsentViewModel(manager, TranslatedResourceBundle.createInstanceForTesting(names, "en"),
            null, ConsentFlowViewModel(), false, SavedStateHandle())

        viewModel.getStringFormatterDataForIAB()

        // With one feature name missing, the view model drops the string formatter but still fills
        // the feature names from the rest.
        assertFalse(viewModel.isStringFormatter)
        assertTrue(viewModel.vendorAllFeatureNames.isNotEmpty())
    }
}
