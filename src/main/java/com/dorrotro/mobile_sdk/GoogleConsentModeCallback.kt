/*
 * Declares one callback that receives a map of string keys to string values.
 */
package com.dorrotro.mobile_sdk

interface GoogleConsentModeCallback {
    fun onGoogleConsentUpdate(consentMap: Map<String, String>)
}
