/*
 * Holds one consent lookup result and turns its text timestamp into a Date through one shared UTC
 * formatter, so a caller can tell whether that consent came after a given moment.
 */
package com.dorrotro.mobile_sdk.data.model

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

data class ConsentLookup(
    @SerializedName("lastConsentTimestamp")
    val lastConsentTimestamp: String?,
    @SerializedName("consented")
    val consented: List<String> = listOf(),
    @SerializedName("userConsentId")
    val userConsentId: String?
) {
    /**
     * Null when lastConsentTimestamp is null or does not match ISO_FORMAT, since any parse
     * exception is caught.
     */
    val timestamp: Date?
        get() {
            return try {
                lastConsentTimestamp?.let {
                    // SimpleDateFormat is not thread-safe, so reads of the shared formatter take turns.
                    synchronized(ISO_FORMAT) { ISO_FORMAT.parse(it) }
                }
            } catch (ex: Exception) {
                null
            }
        }

    /**
     * Gives false when timestamp is null or the two times are equal.
     */
    fun isAfter(other: Date): Boolean {
        return timestamp?.let {
            (it.time) > other.time
        } ?: false
    }

    companion object {
        @JvmStatic
        val ISO_FORMAT =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
    }
}
