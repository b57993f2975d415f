package com.dorrotro.mobile_sdk.ui.consent_variant

import android.os.Build
import android.os.Bundle
import com.dorrotro.mobile_sdk.ConsentManager
import com.dorrotro.mobile_sdk.TranslatedResourceBundle

/**
 * Parses the argument [Bundle] into a [ConsentFragmentArgs].
 *
 * [translatedResourceBundle] is guaranteed non-null on return: it is read from the bundle when present and otherwise
 * loaded synchronously for the given or the manager's language code.
 */
internal fun parseConsentArgs(args: Bundle?, languageCode: String?): ConsentFragmentArgs {
    // A null bundle fails fast with IllegalArgumentException rather than yielding partial
    // arguments.
    requireNotNull(args) { "Consent fragment requires arguments." }
    // From Tiramisu on, the typed getParcelable overload is used; older releases fall back to the
    // deprecated untyped one. A missing manager is fatal.
    val consentManager = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) args.getParcelable("consent_manager", ConsentManager::class.java) else @Suppress("DEPRECATION") args.getParcelable<ConsentManager>("consent_manager")) ?: throw IllegalArgumentException("ConsentManager argument missing")
    // The fallback load runs synchronously on the caller's thread. An explicit languageCode takes
    // precedence over the manager's own.
    val translatedResourceBundle = ((if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) args.getParcelable("translated_bundle", TranslatedResourceBundle::class.java) else @Suppress("DEPRECATION") args.getParcelable<TranslatedResourceBundle>("translated_bundle")) ?: TranslatedResourceBundle.getInstanceSync(null, languageCode ?: consentManager.languageCode))

    // Optional listener id
    val listenerId = args.getString("listener_id")
    // An absent key yields false, so the fragment starts on its default screen.
    val startOnPreferences = args.getBoolean("start_on_preferences", false)
    return ConsentFragmentArgs(consentManager = consentManager, translatedResourceBundle = translatedResourceBundle, listenerId = listenerId, startOnPreferences = startOnPreferences)
}
