/*
 * True once the state is Ready, Offline or Error, so waiting can stop.
 */
package com.dorrotro.mobile_sdk

internal fun isAwaitConfigReady(state: ConsentManagerState): Boolean = state.isReady() || state.isError()
