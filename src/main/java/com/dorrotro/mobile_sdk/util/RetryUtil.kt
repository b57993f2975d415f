/*
 * Runs a Result-returning suspend block with growing delays between tries, turning an IOException
 * into a failure while other exceptions propagate. It returns the first success, or else whatever
 * the final call returns.
 */
package com.dorrotro.mobile_sdk.util

import java.io.IOException
import kotlinx.coroutines.delay

suspend fun <T> withRetry(
    maxRetries: Int = 3,
    initialDelayMs: Long = 100L,
    maxDelayMs: Long = 5000L,
    factor: Double = 2.0,
    block: suspend () -> Result<T>
): Result<T> {
    var currentDelay = initialDelayMs
    // With defaults: three looped calls waiting 100 then 200 ms, then one final call at once, four
    // in all.
    repeat(maxRetries) { attempt ->
        val result = try {
            block()
        } catch (e: IOException) {
            // Retry on I/O exceptions
            Result.failure(e)
        }
        if (result.isSuccess) return result

        if (attempt < maxRetries - 1) {
            delay(currentDelay)
            currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelayMs)
        }
    }
    // Last attempt
    return try {
        block()
    } catch (e: IOException) {
        Result.failure(e)
    }
}
