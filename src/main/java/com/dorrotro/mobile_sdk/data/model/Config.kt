package com.dorrotro.mobile_sdk.data.model

/**
 * Fallback configuration with empty strings, zero ids and empty maps. The palette and the unnamed
 * empty string are positional, so their order must track the Config and Palette constructors;
 * reordering those parameters silently shifts values.
 */
internal val DEFAULT_CONFIG = Config(
    authorizationRequired = false,
    initialized = false,
    initializedAt = "",
    audit = false,
    cc = "",
    consent = listOf(),
    consented = false,
    declined = false,
    dnsm = false,
    improved = false,
    migrateLineage = false,
    migrateSiteId = "",
    preview = "",
    siteId = 0,
    siteName = "",
    ts = 0,
    "",
    tcf = Iab(
        Tcf(
            V2(
                mapOf(), null
            )
        )
    ),
    status = mapOf(),
    settings = mapOf(),
    labels = mapOf(),
    messages = null,
    env = "production",
    dntEnabled = false,
    isEurope = false,
    migration = "",
    palette = Palette(
        "#37CD8F",
        false,
        "bar",
        "right",
        "bottom",
        "right",
        "#FFFFFF",
        "#FFFFFF",
        "#7A3FF1",
        "#FFFFFF",
        "#180D43",
        "#FFFFFF",
        "",
        "#37CD8F",
        "#7A3FF1",
        "#7A3FF1",
        "#FFFFFF",
        "#180D43",
        "#FFFFFF"
    ),
    cookieDurationDays = null,
    country = "us",
    differentiateConsent = "two",
    locked = false,
    reconsentSettings = null
)
