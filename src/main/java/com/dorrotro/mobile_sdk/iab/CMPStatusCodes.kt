/*
 * String constants for CMP status: loaded, stub or error.
 */
package com.dorrotro.mobile_sdk.iab

object CMPStatusCodes {
    const val LOADED = "loaded"
    const val STUB = "stub"
    const val ERROR = "error"
}
