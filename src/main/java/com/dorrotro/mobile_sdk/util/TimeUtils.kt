package com.dorrotro.mobile_sdk.util

object TimeUtils {
    /**
     * 2,592,000 seconds. 5,184,000 gives 2 and 5,183,999 gives 1, because division truncates.
     */
    private const val SECONDS_PER_MONTH = 30L * 24 * 60 * 60

    /**
     * Whole 30-day months in the given number of seconds; null counts as zero.
     */
    fun secondsToMonths(seconds: Long?): Long = (seconds ?: 0L) / SECONDS_PER_MONTH
}
