package com.dorrotro.mobile_sdk.iab

import androidx.test.core.app.ApplicationProvider
import com.dorrotro.mobile_sdk.data.model.Vendor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
        assertEquals(setOf(12, 40), manager.state.value.vendorConsent.toSet())

        manager.togglePurpose(8, false)

        assertEquals(setOf(12), manager.state.value.vendorConsent.toSet())
        assertFalse(manager.getVendorConsent(66))
        assertEquals(setOf(12), decodeTCString(manager.tcString.value).vendorConsent.toSet())
    }
}
