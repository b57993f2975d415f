/*
 * Describes each change to a consent record as an immutable value, each subclass carrying only the
 * data that change needs. The caller builds an action and passes it on as a TCAction, so one
 * handler can branch on its type. Data classes give value equality, so two actions with equal
 * fields compare equal.
 */
package com.dorrotro.mobile_sdk.iab

import java.time.Instant

/**
 * Being sealed, a `when` over TCAction can list every subclass without an else branch, and adding
 * a subclass makes such a `when` fail to compile until it is handled.
 */
sealed class TCAction {
    data class SetVendorListVersion(val version: Int) : TCAction()

    data class SetCmpVersion(
        val cmpVersion: Int,
    ) : TCAction()

    data class SetConsentScreen(
        val screen: Int,
    ) : TCAction()

    data class SetConsentLanguage(
        val language: String,
    ) : TCAction()

    data class SetCreated(
        val created: Instant,
    ) : TCAction()

    data class SetLastUpdated(
        val lastUpdated: Instant,
    ) : TCAction()

    /**
     * Despite the name, the target state is given explicitly in enabled rather than implied by a
     * flip.
     */
    data class TogglePurpose(
        val purposeId: Int,
        val enabled: Boolean,
    ) : TCAction()

    data class TogglePurposeLegitimateInterest(
        val purposeId: Int,
        val enabled: Boolean,
    ) : TCAction()

    data class ToggleVendor(
        val vendorId: Int,
        val enabled: Boolean,
    ) : TCAction()

    data class ToggleVendorLegitimateInterest(
        val vendorId: Int,
        val enabled: Boolean,
    ) : TCAction()

    data class ToggleSpecialFeatureOptIn(
        val specialFeatureId: Int,
        val enabled: Boolean,
    ) : TCAction()

    /**
     * The bulk actions pair a caller-supplied id list with one enabled value.
     */
    data class SetAllVendorConsents(
        val allVendorIds: List<Int>,
        val enabled: Boolean,
    ) : TCAction()

    data class SetAllVendorLegitimateInterests(
        val allVendorIds: List<Int>,
        val enabled: Boolean,
    ) : TCAction()

    data class SetAllPurposeConsents(
        val allPurposeIds: List<Int>,
        val enabled: Boolean,
    ) : TCAction()

    data class SetAllPurposeLegitimateInterests(
        val relevantPurposeIds: List<Int>,
        val enabled: Boolean,
    ) : TCAction()

    /**
     * The second collection is a Set, so each capable purpose id appears at most once.
     */
    data class SetAllPurposeChoices(
        val allAvailablePurposeIds: List<Int>,
        val legitimateInterestCapablePurposeIds: Set<Int>,
        val enabled: Boolean,
    ) : TCAction()

    data class SetAllSpecialFeatureOptIns(
        val allSpecialFeatureIds: List<Int>,
        val enabled: Boolean,
    ) : TCAction()

    data class ToggleStackConsent(
        val stackId: Int,
        val enabled: Boolean,
    ) : TCAction()

    /**
     * Carries a whole TCFUIState value rather than a single field change.
     */
    data class UpdateUIState(
        val uiState: TCFUIState,
    ) : TCAction()
}
