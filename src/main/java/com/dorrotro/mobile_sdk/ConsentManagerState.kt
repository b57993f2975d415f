/*
 * Models the consent manager's lifecycle as a sealed state, with helpers that read a config and
 * classify the state; Offline counts as ready and carries its fallback config.
 */
package com.dorrotro.mobile_sdk

import com.dorrotro.mobile_sdk.data.model.Config

sealed class ConsentManagerState {

    object Uninitialized : ConsentManagerState()

    object Initializing : ConsentManagerState()

    data class Ready(val config: Config) : ConsentManagerState()

    data class Offline(val fallbackConfig: Config) : ConsentManagerState()

    data class Error(
        val error: Throwable,
        val fallbackConfig: Config?,
    ) : ConsentManagerState()

    /**
     * Error may still carry a fallback config; Uninitialized and Initializing give null.
     */
    fun getConfigOrNull(): Config? {
        return when (this) {
            is Ready -> config
            is Offline -> fallbackConfig
            is Error -> fallbackConfig
            else -> null
        }
    }

    fun isReady(): Boolean =
        this is Ready || this is Offline

    fun isError(): Boolean = this is Error

    fun isInitializing(): Boolean = this is Initializing
}
