/*
 * Maps a policy link identifier to where its display text comes from: a dotted translation key, or
 * a bundled string resource. Both functions accept the same seven identifiers, and any other value
 * falls back to the privacy policy entry.
 */
package com.dorrotro.mobile_sdk.ui.common

import com.dorrotro.mobile_sdk.R

/**
 * Dynamic translation key mapping for policy links
 */
fun getDynamicPolicyLinkText(policyLinkText: String): String {
    // Result is a lookup key, not display text. For example, "cookieNotice" gives
    // "messaging.cookieNotice", while an unknown or misspelled value such as "cookies" gives
    // "messaging.privacyPolicy".
    return when (policyLinkText) {
        "privacyPolicy" -> "messaging.privacyPolicy"
        "securityPolicy" -> "messaging.securityPolicy"
        "doNotSellOrShare" -> "messaging.doNotSellOrShare"
        "subjectRightsRequest" -> "messaging.subjectRightsRequest"
        "privacyNotice" -> "messaging.privacyNotice"
        "cookieNotice" -> "messaging.cookieNotice"
        "cookiePolicy" -> "messaging.cookiePolicy"
        else -> "messaging.privacyPolicy"
    }
}

/**
 * Helper function to get policy text resource ID based on the policy link text
 */
fun getPolicyTextResId(policyLinkText: String): Int {
    // Same cases as getDynamicPolicyLinkText, so a key and its resource stay paired; the text of
    // an unknown value falls back to the privacy policy string.
    return when (policyLinkText) {
        "privacyPolicy" -> R.string.dorrotro_messaging_privacyPolicy
        "securityPolicy" -> R.string.dorrotro_messaging_securityPolicy
        "doNotSellOrShare" -> R.string.dorrotro_messaging_doNotSellOrShare
        "subjectRightsRequest" -> R.string.dorrotro_messaging_subjectRightsRequest
        "privacyNotice" -> R.string.dorrotro_messaging_privacyNotice
        "cookieNotice" -> R.string.dorrotro_messaging_cookieNotice
        "cookiePolicy" -> R.string.dorrotro_messaging_cookiePolicy
        else -> R.string.dorrotro_messaging_privacyPolicy
    }
}
