/*
 * Purpose consent and legitimate-interest flags keyed by string, with no defaults.
 */
package com.dorrotro.mobile_sdk.iab

data class TCFV2Purposes(
    val consents: Map<String, Boolean>,
    val legitimateInterests: Map<String, Boolean>
)
