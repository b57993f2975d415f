package com.dorrotro.mobile_sdk.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * The IAB part of a config: the TCF settings and, under them, the vendor list of TCF v2.
 */
@Parcelize
data class Iab(
    @SerializedName("tcf") val tcf: Tcf
) : Parcelable

/**
 * Mirrors the JSON path iab.tcf.v2. The vendor list is read only from the "v2" object, and its
 * version number may be absent.
 */
@Parcelize
data class Tcf(
    @SerializedName("v2") val v2: V2
) : Parcelable

/**
 * Vendors are keyed by their IAB vendor id as a string.
 */
@Parcelize
data class V2(
    @SerializedName("vendors") val vendors: Map<String, Vendor>,
    @SerializedName("vendorListVersion") val vendorListVersion: Int?
) : Parcelable
