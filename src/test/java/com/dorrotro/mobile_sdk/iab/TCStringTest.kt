/*
 * Round-trip tests of encodeTCString and decodeTCString through TCData.fromDecodedTCString, for a
 * version 2 TCData and a version 1 copy of it. They check which fields survive and which come back
 * null.
 */
package com.dorrotro.mobile_sdk.iab

import com.iabtcf.utils.BitSetIntIterable
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TCStringTest {
    /**
     * Fixed creation and update instants keep the encoded input the same on every run.
     */
    private val data = TCData(
        version = 2,
        created = Instant.parse("2026-01-01T00:00:00Z"),
        lastUpdated = Instant.parse("2026-01-02T00:00:00Z"),
        cmpVersion = 1,
        consentScreen = 0,
        consentLanguage = "EN",
        vendorListVersion = 7,
        purposesConsent = BitSetIntIterable.from(setOf(1, 3)),
        vendorConsent = BitSetIntIterable.from(setOf(12, 40)),
        tcfPolicyVersion = 5,
        specialFeatureOptIns = BitSetIntIterable.from(setOf(2)),
        publisherRestrictions = emptyList()
    )

    @Test
    fun encodedStringDecodesBackToTheSameConsent() {
        val decoded = TCData.fromDecodedTCString(decodeTCString(encodeTCString(data)))

        // data passes no cmpId, so 279 is not taken from this test's arguments.
        assertEquals(279, decoded.cmpId)
        assertEquals(7, decoded.vendorListVersion)
        assertEquals(setOf(1, 3), decoded.purposesConsent.toSet())
        assertEquals(setOf(12, 40), decoded.vendorConsent.toSet())
        assertEquals(setOf(2), decoded.specialFeatureOptIns?.toSet())
        // defaultConsent is only carried by version 1 strings.
        assertNull(decoded.defaultConsent)
    }

    @Test
    fun aVersion1StringLeavesTheVersion2FieldsNull() {
        // The fields that a version 2 string adds are cleared and defaultConsent is set, so the
        // copy holds only what a version 1 string carries.
        val version1 = data.copy(version = 1, tcfPolicyVersion = null, specialFeatureOptIns = null,
            publisherRestrictions = null, defaultConsent = false)

        val decoded = TCData.fromDecodedTCString(decodeTCString(encodeTCString(version1)))

        assertEquals(setOf(12, 40), decoded.vendorConsent.toSet())
        assertEquals(false, decoded.defaultConsent)
        // The version 2 fields come back null rather than defaulted.
        assertNull(decoded.tcfPolicyVersion)
        assertNull(decoded.publisherRestrictions)
    }
}
