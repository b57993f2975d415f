/*
 * String constants naming CMP event statuses, compared as plain strings.
 */
package com.dorrotro.mobile_sdk.iab

object CMPEventStatus {
    const val TC_LOADED = "tcloaded"
    const val CMP_UI_SHOWN = "cmpuishown"
    const val USER_ACTION_COMPLETE = "useractioncomplete"
}
