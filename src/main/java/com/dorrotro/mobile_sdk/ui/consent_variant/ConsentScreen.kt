/*
 * Names the four consent screens as enum constants, in declaration order.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

internal enum class ConsentScreen  {
    DRAWER,
    PREFERENCES,
    THIRD_PARTIES,
    STORAGE_DISCLOSURES,
}
