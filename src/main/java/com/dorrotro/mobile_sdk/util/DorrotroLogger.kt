package com.dorrotro.mobile_sdk.util

import android.util.Log

/**
 * Logger for the Dorrotro SDK.
 * Enabled by default for debug and release. Can be disabled for production builds.
 */
object DorrotroLogger {
    /**
     * Every level shares this tag except metric(), which logs under "DorrotroSDK-Metrics".
     */
    private const val TAG = "DorrotroSDK"

    // Enabled by default
    private var isEnabled = true

    // Verbose/debug logging - disabled by default, enable for development
    internal var isDebugLoggingEnabled = false

    /**
     * Switching this off silences every level, including errors.
     */
    internal fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    // Backwards-compatible alias for isEnabled
    @Deprecated("Use isEnabled property instead", ReplaceWith("isEnabled"))
    internal var isLoggingEnabled: Boolean
        get() = isEnabled
        set(value) { isEnabled = value }

    internal fun error(message: String, throwable: Throwable? = null) {
        if (!isEnabled) return
        if (throwable != null) {
            Log.e(TAG, message, throwable)
        } else {
            Log.e(TAG, message)
        }
    }

    internal fun warn(message: String) {
        if (!isEnabled) return
        Log.w(TAG, message)
    }

    internal fun info(message: String) {
        if (!isEnabled) return
        Log.i(TAG, message)
    }

    internal fun debug(message: String, throwable: Throwable? = null) {
        if (!isEnabled) return
        if (throwable != null) {
            Log.d(TAG, message, throwable)
        } else {
            Log.d(TAG, message)
        }
    }

    /**
     * Verbose logging for development debugging.
     * Only logs when [isDebugLoggingEnabled] is true.
     */
    internal fun verbose(message: String) {
        // Verbose output needs both flags, so it stays off unless debug logging is turned on
        // explicitly.
        if (!isEnabled || !isDebugLoggingEnabled) return
        Log.v(TAG, message)
    }

    /**
     * Log timing metrics for an operation.
     * Logs at INFO level when logging is enabled.
     */
    internal fun metric(name: String, durationMs: Long) {
        if (!isEnabled) return
        // Output format example: "load: 42 ms".
        Log.i("$TAG-Metrics", "$name: $durationMs ms")
    }

    // Short aliases following Kotlin conventions
    internal fun e(message: String, throwable: Throwable? = null) = error(message, throwable)
    /**
     * These aliases only delegate, so they follow the same isEnabled checks.
     */
    internal fun w(message: String) = warn(message)
    internal fun i(message: String) = info(message)
    internal fun d(message: String, throwable: Throwable? = null) = debug(message, throwable)
    internal fun v(message: String) = verbose(message)
}
