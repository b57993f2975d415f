/*
 * Enum of navigation directions, with NONE beside forward and backward.
 */
package com.dorrotro.mobile_sdk.ui.consent_variant

internal enum class NavigationDirection  {
    FORWARD,
    BACKWARD,
    NONE,
}
