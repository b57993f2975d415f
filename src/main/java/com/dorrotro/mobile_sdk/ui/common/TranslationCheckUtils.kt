/*
 * Chooses between a translated string and a bundled default, and builds the default consent
 * message. Each translation source has its own overload: a TranslatedResourceBundle or a
 * RootConsentViewModel. The message builders resolve the message and three category labels,
 * rewrite the message's `%{...}` placeholders into positional format arguments, then fill them
 * with the lower-cased labels in analytics, personalization, marketing order.
 */
package com.dorrotro.mobile_sdk.ui.common

import android.content.Context
import com.dorrotro.mobile_sdk.R
import com.dorrotro.mobile_sdk.TranslatedResourceBundle
import com.dorrotro.mobile_sdk.ui.consent_variant.RootConsentViewModel

/**
 * Helper to choose from a translation string or the default
 */
fun chooseTranslation(defaultString: String, dynamicStringKey: String, translatedResourceBundle: TranslatedResourceBundle): String? {
    // Only key presence is checked here, so a key that is present wins even if its stored value is
    // empty.
    return if (translatedResourceBundle.containsKey(dynamicStringKey)) {
        translatedResourceBundle.getString(dynamicStringKey)
    } else {
        defaultString
    }
}

/**
 * Helper to choose from a translation string or the default (using RootConsentViewModel)
 */
fun chooseTranslation(defaultString: String, dynamicStringKey: String, viewModel: RootConsentViewModel): String {
    // Unlike the bundle overload, an empty translation counts as missing and yields the default.
    return viewModel.getTranslation(dynamicStringKey).ifEmpty { defaultString }
}

/**
 * Builds the default message, filling its `%{...}` placeholders with the lower-cased
 * analytics, personalization and marketing category labels.
 */
fun getInterpolatedDefaultMessage(context: Context, translatedResourceBundle: TranslatedResourceBundle): String {
    val defaultString = context.getString(R.string.dorrotro_messaging_default)
    // If the bundle yields null for the message key, the message is empty and the whole result is
    // an empty string.
    val defaultMessage = chooseTranslation(defaultString, "messaging.default", translatedResourceBundle) ?: ""

    val analytics = chooseTranslation(context.getString(R.string.dorrotro_categories_ANALYTICS_label), "categories.ANALYTICS.label", translatedResourceBundle)
    val personalization = chooseTranslation(context.getString(R.string.dorrotro_categories_PERSONALIZATION_label), "categories.PERSONALIZATION.label", translatedResourceBundle)
    val marketing = chooseTranslation(context.getString(R.string.dorrotro_categories_MARKETING_label), "categories.MARKETING.label", translatedResourceBundle)

    // Placeholders are numbered by position, not by name, so the first `%{...}` in the message
    // always receives the analytics label, whatever name it carries.
    val formatString = convertToAndroidStringFormat(defaultMessage)
    // Extra arguments are ignored if the message has fewer placeholders. A fourth placeholder has
    // no argument and makes String.format throw.
    return String.format(
        formatString,
        analytics?.lowercase(),
        personalization?.lowercase(),
        marketing?.lowercase()
    )
}

/**
 * Same steps as the bundle overload, but every lookup goes through the view model, so the results
 * are never null and the message needs no empty fallback.
 */
fun getInterpolatedDefaultMessage(context: Context, viewModel: RootConsentViewModel): String {
    val defaultString = context.getString(R.string.dorrotro_messaging_default)
    val defaultMessage = chooseTranslation(defaultString, "messaging.default", viewModel)

    val analytics = chooseTranslation(context.getString(R.string.dorrotro_categories_ANALYTICS_label), "categories.ANALYTICS.label", viewModel)
    val personalization = chooseTranslation(context.getString(R.string.dorrotro_categories_PERSONALIZATION_label), "categories.PERSONALIZATION.label", viewModel)
    val marketing = chooseTranslation(context.getString(R.string.dorrotro_categories_MARKETING_label), "categories.MARKETING.label", viewModel)

    val formatString = convertToAndroidStringFormat(defaultMessage)
    return String.format(
        formatString,
        analytics?.lowercase(),
        personalization?.lowercase(),
        marketing?.lowercase()
    )
}

/**
 * Replaces each `%{...}` placeholder with a numbered format argument (%1$s, %2$s, ...).
 */
fun convertToAndroidStringFormat(input: String): String {
    var count = 0
    // The pattern also matches an empty `%{}`. The counter is local, so numbering restarts at 1 on
    // each call: "Use %{a} and %{b}" becomes "Use %1$s and %2$s".
    return input.replace(Regex("%\\{[^}]*\\}")) {
        // Increments before the text is built, so the first match gets 1.
        count++
        "%$count\$s"
    }
}
