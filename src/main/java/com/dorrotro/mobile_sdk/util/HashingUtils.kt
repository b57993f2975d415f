package com.dorrotro.mobile_sdk.util

import android.util.Base64
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Utility for hashing external user identifiers to anonymize them while still
 * maintaining consistency for the same user across calls.
 */
object HashingUtils {

    /**
     * Hashes the external user data combined with customer ID and config ID.
     *
     * @param customerId The customer ID
     * @param configId The configuration ID
     * @param extUsrData The external user identifier to hash
     * @return Base64-encoded hash string, or empty string on failure or empty input
     */
    fun hashExtUsrData(customerId: String, configId: String, extUsrData: String): String {
        // Empty parts would give ambiguous inputs such as "a//b", so the method returns ""
        // instead, the same value callers get on any failure.
        if (customerId.isEmpty() || configId.isEmpty() || extUsrData.isEmpty()) {
            DorrotroLogger.e("hashExtUsrData called with empty customerId or configId or extUsrData")
            return ""
        }
        try {
            // The '/' separators keep identical values in different fields from hashing the same,
            // but a '/' inside any part can still collide.
            val data = "$customerId/$configId/$extUsrData"
            val digest = MessageDigest.getInstance("SHA-512")
            val hashBytes = digest.digest(data.toByteArray(Charsets.UTF_8))
            // SHA-512 yields 64 bytes, which encode to 88 URL-safe characters with padding and no
            // line breaks.
            return Base64.encodeToString(hashBytes, Base64.URL_SAFE or Base64.NO_WRAP)
        } catch (e: Exception) {
            DorrotroLogger.e("Error hashing ext user data", e)
            return ""
        }
    }
}
