/*
 * TCF checks treat Ready, Offline and Error as a settled state.
 */
package com.dorrotro.mobile_sdk

internal fun isTcfReady(state: ConsentManagerState): Boolean = state.isReady() || state.isError()
