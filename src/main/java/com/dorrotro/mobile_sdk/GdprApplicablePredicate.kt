/*
 * Treats Ready, Offline and Error states alike as settled for GDPR checks.
 */
package com.dorrotro.mobile_sdk

internal fun isGdprReady(state: ConsentManagerState): Boolean = state.isReady() || state.isError()
