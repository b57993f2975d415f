package com.dorrotro.mobile_sdk.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * A customer's consent configuration as the consent server sends it. Every field has a default, so
 * Gson fills a missing field with its default rather than null. country, region, variant and
 * lastTimeSync are updated after a fetch from the response headers and the fetch time.
 */
@Parcelize
data class Config(
    @SerializedName("authorizationRequired") val authorizationRequired: Boolean = false,
    @SerializedName("initialized") val initialized: Boolean = false,
    @SerializedName("initializedAt") val initializedAt: String = "",
    @SerializedName("audit") val audit: Boolean = false,
    @SerializedName("cc") val cc: String = "",
    @SerializedName("consent") val consent: List<String> = listOf(),
    @SerializedName("consented") val consented: Boolean = false,
    @SerializedName("declined") val declined: Boolean = false,
    @SerializedName("dnsm") val dnsm: Boolean = false,
    @SerializedName("improved") val improved: Boolean = false,
    @SerializedName("migrateLineage") val migrateLineage: Boolean = false,
    @SerializedName("migrateSiteId") val migrateSiteId: String = "",
    @SerializedName("preview") val preview: String = "",
    @SerializedName("siteId") val siteId: Int = 0,
    @SerializedName("siteName") val siteName: String = "",
    @SerializedName("ts") val ts: Long = 0,
    @SerializedName("region") var region: String = "",
    @SerializedName("iab") val iab: Iab = Iab(Tcf(V2(mapOf(), null))),
    @SerializedName("status") val status: Map<String, String> = mapOf(),
    @SerializedName("settings") val settings: Map<String, String> = mapOf(),
    @SerializedName("labels") val labels: Map<String, String> = mapOf(),
    @SerializedName("messages") val messages: Map<String, String>? = null,
    @SerializedName("env") val env: String = "production",
    @SerializedName("dntEnabled") val dntEnabled: Boolean = false,
    @SerializedName("isEurope") val isEurope: Boolean = false,
    @SerializedName("migration") val migration: String = "",
    @SerializedName("palette") val palette: Palette = Palette(),
    @SerializedName("cookieDurationDays") val cookieDurationDays: Int? = null,
    @SerializedName("country") var country: String = "",
    @SerializedName("differentiateConsent") val differentiateConsent: String = "",
    @SerializedName("locked") val locked: Boolean = false,
    @SerializedName("reconsentSettings") val reconsentSettings: Map<String, String>? = null,
    @SerializedName("customerId") val customerId: String = "",
    @SerializedName("configId") val configId: String = "",
    @SerializedName("domains") val domains: List<String> = listOf(),
    @SerializedName("variant") var variant: String? = null,
    @SerializedName("lastTimeSync") var lastTimeSync: Long = 0,
    @SerializedName("iabEnabled") val iabEnabled: Boolean? = false,
    @SerializedName("googleConsent") val googleConsent: Boolean = false,
    @SerializedName("remoteConsent") val remoteConsent: Boolean = false,
    @SerializedName("storagePolicyHref") val storagePolicyHref: String? = null,
    @SerializedName("policyLinkText") val policyLinkText: String? = null,
    @SerializedName("managePreferencesEnabled") val managePreferencesEnabled: Boolean = false,
    @SerializedName("forceManagePreferences") val forceManagePreferences: Boolean = false,
    /** Each entry is a pair written as a two-element list: link text, then url. */
    @SerializedName("additionalLinks") val additionalLinks: List<List<String>>? = null,
    @SerializedName("timeoutSeconds") val timeoutSeconds: Int = 0,
    @SerializedName("allowTimeout") val allowTimeout: Boolean = false
) : Parcelable

/**
 * Fallback configuration with empty strings, zero ids and empty maps. The palette's values are
 * positional, so their order must track the Palette constructor; reordering its parameters
 * silently shifts values.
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
    region = "",
    iab = Iab(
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
