package com.dorrotro.mobile_sdk.ui

/**
 * How the consent UI is shown: a centred dialog, a full-screen fragment in the host's container,
 * or a bottom sheet.
 */
enum class DisplayMode {
    DIALOG,
    /**
     * Only this mode draws into a container the host provides; the other two open their own
     * window.
     */
    FRAGMENT,
    BOTTOM_SHEET
}
