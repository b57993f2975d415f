@file:JvmName("ConfigurationChangeHandlerKt")

package com.dorrotro.mobile_sdk.ui

import androidx.fragment.app.Fragment
import com.dorrotro.mobile_sdk.ConsentManager

/**
 * Extension function to easily create ConfigurationChangeHandler for Fragments.
 */
internal fun Fragment.createConfigurationChangeHandler(
    consentManager: ConsentManager
): ConfigurationChangeHandler {
    // The handler keeps a reference to this fragment and launches work in its lifecycle scope.
    return ConfigurationChangeHandler(this, consentManager)
}
