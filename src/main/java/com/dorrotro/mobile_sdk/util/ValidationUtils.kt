package com.dorrotro.mobile_sdk.util

import com.dorrotro.mobile_sdk.data.model.Config
import com.dorrotro.mobile_sdk.data.model.DEFAULT_CONFIG
import com.dorrotro.mobile_sdk.data.model.Palette

/**
 * Utility functions for config and palette validation
 */

/**
 * Check if a config is valid and not empty
 */
fun isConfigValid(config: Config?): Boolean {
    // The variant null check is already covered by isNullOrBlank, so either condition alone
    // rejects a null variant.
    return config != null &&
            !config.configId.isNullOrBlank() &&
            !config.customerId.isNullOrBlank() &&
            config.variant != null &&
            !config.variant.isNullOrBlank()
}

/**
 * Check if timestamp is from the same day (ignoring time)
 */
private fun isSameDay(timestamp: Long): Boolean {
    // Both dates use the device's default time zone, so a config synced late yesterday fails this
    // check just after local midnight.
    val calendar1 = java.util.Calendar.getInstance().apply { timeInMillis = timestamp }

    // lastTimeSync is read as epoch milliseconds. A value in seconds falls in January 1970 and
    // never counts as today.
    val calendar2 = java.util.Calendar.getInstance()

    // Year and day-of-year are compared together. A timestamp exactly one year old has the same
    // day number but a different year, so it is rejected.
    return calendar1.get(java.util.Calendar.YEAR) == calendar2.get(java.util.Calendar.YEAR) &&
            calendar1.get(java.util.Calendar.DAY_OF_YEAR) == calendar2.get(java.util.Calendar.DAY_OF_YEAR)
}

/**
 * Comprehensive validation to check if config is valid, same day, and matches provided details
 */
fun isConfigUsable(config: Config?, expectedCustomerId: String, expectedConfigId: String): Boolean {
    // Check if config is null
    if (config == null) return false

    // Check if config matches provided details
    if (config.customerId != expectedCustomerId || config.configId != expectedConfigId) return false

    // Check if config is valid
    if (!isConfigValid(config)) return false

    // Check if config is from today
    if (!isSameDay(config.lastTimeSync)) return false

    // Check for valid palette
    if (!isPaletteUsable(config.palette)) return false

    // Reaching here means the ids match the expected ones and are non-blank. It also means the
    // variant is set, the sync happened today and the key colours are present.
    return true
}

/**
 * Validate if palette has usable colors (not blank)
 */
private fun isPaletteUsable(palette: Palette): Boolean {
    // Only these five colours are checked. The toggle, deny-button and info-dialog colours may
    // still be blank in a config that passes.
    val colors = listOf(
        palette.dialogBackgroundColor,
        palette.dialogForegroundColor,
        palette.buttonBackgroundColor,
        palette.buttonForegroundColor,
        palette.linkColor
    )

    // All colors must be non-blank
    return colors.all { !it.isBlank() }
}

/**
 * Create a fallback config that will always work
 */
fun createFallbackConfig(customerId: String, configId: String, consentingDomain: String): Config {
    // Palette, variant and every other field come from DEFAULT_CONFIG. Only the identifiers and
    // the single consenting domain are overridden.
    return DEFAULT_CONFIG.copy(
        configId = configId,
        customerId = customerId,
        domains = listOf(consentingDomain)
    )
}
