package com.dorrotro.mobile_sdk.util

import android.content.Context

/**
 * Utility extensions for Android Context.
 */

/** Package IDs that are treated as sample/demo apps. */
private val SAMPLE_APP_IDS = listOf("com.dorrotro.sample", "com.dorrotro.sample_compose")

/**
 * Returns the consenting platform identifier based on the application's package name.
 * Sample apps return "sample-android", all others return "android".
 */
val Context.consentingPlatform: String
    get() = if (packageName in SAMPLE_APP_IDS) "sample-android" else "android"
