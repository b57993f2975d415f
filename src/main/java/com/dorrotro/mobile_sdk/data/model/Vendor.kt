package com.dorrotro.mobile_sdk.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * One vendor of the IAB global vendor list. Purpose, feature and data category lists hold IAB ids;
 * a non-null deletedDate marks a vendor that may no longer get consent.
 */
@Parcelize
data class Vendor(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String,
    @SerializedName("purposes") val purposes: List<Int> = listOf(),
    @SerializedName("legIntPurposes") val legIntPurposes: List<Int> = listOf(),
    @SerializedName("flexiblePurposes") val flexiblePurposes: List<Int> = listOf(),
    @SerializedName("specialPurposes") val specialPurposes: List<Int> = listOf(),
    @SerializedName("features") val features: List<Int> = listOf(),
    @SerializedName("specialFeatures") val specialFeatures: List<Int> = listOf(),
    @SerializedName("dataDeclaration") val dataDeclaration: List<Int> = listOf(),
    @SerializedName("deletedDate") val deletedDate: String? = null,
    @SerializedName("urls") val urls: List<VendorUrl> = listOf(),
    @SerializedName("cookieMaxAgeSeconds") val cookieMaxAgeSeconds: Long? = null,
    @SerializedName("usesNonCookieAccess") val usesNonCookieAccess: Boolean = false,
    @SerializedName("deviceStorageDisclosureUrl") val deviceStorageDisclosureUrl: String? = null,
    @SerializedName("dataRetention") val dataRetention: DataRetention? = null
) : Parcelable

/**
 * A vendor's policy links for one language.
 */
@Parcelize
data class VendorUrl(
    @SerializedName("privacy") val privacy: String,
    @SerializedName("legIntClaim") val legIntClaim: String
) : Parcelable
