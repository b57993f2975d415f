/*
 * Purpose consent and legitimate-interest toggles keyed by string, empty by default.
 */
package com.dorrotro.mobile_sdk.iab

data class PurposeUIState(
    val consents: Map<String, Boolean> = emptyMap(),
    val legitimateInterests: Map<String, Boolean> = emptyMap()
)
