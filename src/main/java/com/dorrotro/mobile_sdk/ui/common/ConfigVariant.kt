package com.dorrotro.mobile_sdk.ui.common

/**
 * The consent variants a config can name ("one", "two", "three", "six"); any other id gets the
 * default layout.
 */
internal enum class ConfigVariant(private val alwaysConsentsToAnalytics: Boolean) {
    /**
     * Only ONE forces Analytics on accept. A new variant needs both this flag and an entry in
     * mapConfigVariant, or it falls back to DEFAULT.
     */
    ONE(true),
    TWO(false),
    THREE(false),
    SIX(false),
    DEFAULT(false);

    /** Whether accepting in this variant always includes the Analytics category. */
    fun analyticsAlwaysConsentTo(): Boolean = alwaysConsentsToAnalytics
}

/**
 * The rules of the variant a config names.
 */
internal fun mapConfigVariant(variant: String?): ConfigVariant = when (variant) {
    "one" -> ConfigVariant.ONE
    "two" -> ConfigVariant.TWO
    "three" -> ConfigVariant.THREE
    "six" -> ConfigVariant.SIX
    else -> ConfigVariant.DEFAULT
}
