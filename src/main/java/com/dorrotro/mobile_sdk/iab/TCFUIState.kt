/*
 * Groups purpose, vendor and special-feature toggle states, and each part defaults to empty.
 */
package com.dorrotro.mobile_sdk.iab

data class TCFUIState(
    val purpose: PurposeUIState = PurposeUIState(),
    val vendor: VendorUIState = VendorUIState(),
    val specialFeatureOptins: Map<String, Boolean> = emptyMap()
)
