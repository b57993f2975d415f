/*
 * Tests TCStateManager's consent rules on small vendor maps. A vendor keeps consent only while one
 * of its purposes is consented, and a deleted vendor never gets it. Purpose and special feature
 * ids are kept apart from equal vendor ids, and an objection to every vendor's legitimate interest
 * is still in place for a new instance.
 */
package com.dorrotro.mobile_sdk.iab

import androidx.test.core.app.ApplicationProvider
import com.dorrotro.mobile_sdk.data.model.Vendor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TCStateManagerTest {
    private val vendors = mapOf(
        "12" to Vendor(id = 12, name = "Ads", purposes = listOf(2, 3)),
        "40" to Vendor(id = 40, name = "Stats", purposes = listOf(8)),
        "66" to Vendor(id = 66, name = "Gone", purposes = listOf(2), deletedDate = "2025-01-01")
    )

    @Test
    fun vendorsKeepConsentOnlyWithAConsentedPurposeAndDeletedVendorsNeverGetIt() {
        val manager = TCStateManager(ApplicationProvider.getApplicationContext(), vendorData = vendors)
        manager.setAllPurposeConsents(listOf(2, 3, 8), true)
        manager.setAllVendorConsents(listOf(12, 40, 66), true)
        // Vendor 66 is asked for but left out because it has a deletedDate.
        assertEquals(setOf(12, 40), manager.state.value.vendorConsent.toSet())

        // Withdrawing purpose 8 drops vendor 40, whose only purpose it is, while vendor 12 keeps
        // purposes 2 and 3.
        manager.togglePurpose(8, false)

        assertEquals(setOf(12), manager.state.value.vendorConsent.toSet())
        assertFalse(manager.getVendorConsent(66))
        assertEquals(setOf(12), decodeTCString(manager.tcString.value).vendorConsent.toSet())
    }

    @Test
    fun purposeAndSpecialFeatureIdsAreNotTakenForVendorIds() {
        // Vendor 3 is deleted and vendor 2 is a special case vendor (special purposes only).
        val manager = TCStateManager(ApplicationProvider.getApplicationContext(), vendorData = mapOf(
            "2" to Vendor(id = 2, name = "Measure", specialPurposes = listOf(1)),
            "3" to Vendor(id = 3, name = "Gone", purposes = listOf(3), deletedDate = "2025-01-01")
        ))

        manager.togglePurpose(3, true)
        // Purpose 3 shares its id with deleted vendor 3, yet the purpose is consented as asked.
        assertEquals(setOf(3), manager.state.value.purposesConsent.toSet())
        manager.setAllPurposeConsents(listOf(1, 3), true)
        assertEquals(setOf(1, 3), manager.state.value.purposesConsent.toSet())
        manager.togglePurposeLegitimateInterest(2, false)
        assertFalse(manager.state.value.purposesLITransparency!!.contains(2))
        manager.toggleSpecialFeatureOptIn(2, true)
        manager.toggleSpecialFeatureOptIn(2, false)
        // Opting into and then out of special feature 2 leaves the field null rather than an empty
        // set.
        assertNull(manager.state.value.specialFeatureOptIns)
    }

    @Test
    fun anObjectionToEveryVendorsLegitimateInterestSurvivesARestart() {
        val vendors = mapOf("40" to Vendor(id = 40, name = "Stats", purposes = listOf(8), legIntPurposes = listOf(7)))
        val first = TCStateManager(ApplicationProvider.getApplicationContext(), vendorData = vendors)
        // Vendor 40 declares a legitimate-interest purpose and starts with its legitimate interest
        // set.
        assertEquals(setOf(40), first.state.value.vendorLegitimateInterest?.toSet())

        first.setAllVendorLegitimateInterests(listOf(40), false)
        // A new instance on the same context starts from the stored state, which holds the
        // objection.
        val restarted = TCStateManager(ApplicationProvider.getApplicationContext(), vendorData = vendors)

        assertNull(restarted.state.value.vendorLegitimateInterest)
    }
}
