package com.dorrotro.mobile_sdk.ui.consent_variant

import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.TranslatedResourceBundle

/**
 * Argument data class for the consent fragment.
 *
 * Only [listenerId] is optional. [translatedResourceBundle] is resolved inside [parseConsentArgs].
 */
internal data class ConsentFragmentArgs(val consentManager: ConsentManager, val translatedResourceBundle: TranslatedResourceBundle, val listenerId: String?, val startOnPreferences: Boolean)
