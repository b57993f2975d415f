/*
 * Dialog display waits until the state is Ready, Offline or Error.
 */
package com.dorrotro.mobile_sdk

internal fun isShowDialogReady(state: ConsentManagerState): Boolean = state.isReady() || state.isError()
