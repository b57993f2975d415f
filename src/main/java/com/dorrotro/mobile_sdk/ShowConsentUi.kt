/*
 * Opens the consent UI through a DorrotroUiManager, which needs the context to be a
 * FragmentActivity.
 */
package com.dorrotro.mobile_sdk

import androidx.fragment.app.FragmentActivity
import com.dorrotro.mobile_sdk.ui.DorrotroUiManager
import com.dorrotro.mobile_sdk.util.DorrotroLogger

internal fun ConsentManager.showConsentUi() {
    val activity = context as? FragmentActivity
    if (activity == null) {
        DorrotroLogger.w(
            "Context is not FragmentActivity, cannot show dialog. " +
                "Context type: ${context.javaClass.simpleName}"
        )
        // Without an activity, no UI manager is created and internalUiManager keeps its previous
        // value.
        return
    }
    internalUiManager = DorrotroUiManager.getInstance(
        context,
        activity.supportFragmentManager,
        this,
    )
}
