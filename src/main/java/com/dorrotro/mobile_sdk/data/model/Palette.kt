package com.dorrotro.mobile_sdk.data.model

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Colours and layout of the consent UI. Colours are "#RRGGBB" or "#AARRGGBB" strings; the
 * defaults are DEFAULT_CONFIG's, in constructor order.
 */
@Parcelize
data class Palette(
    @SerializedName("toggleOnBackgroundColor") val toggleOnBackgroundColor: String = "#37CD8F",
    @SerializedName("rounded") val rounded: Boolean = false,
    @SerializedName("layout") val layout: String = "bar",
    @SerializedName("buttonAlignment") val buttonAlignment: String = "right",
    @SerializedName("position") val position: String = "bottom",
    @SerializedName("iconPosition") val iconPosition: String = "right",
    @SerializedName("toggleButtonOnColor") val toggleButtonOnColor: String = "#FFFFFF",
    @SerializedName("toggleButtonOffColor") val toggleButtonOffColor: String = "#FFFFFF",
    @SerializedName("toggleOffBackgroundColor") val toggleOffBackgroundColor: String = "#7A3FF1",
    @SerializedName("dialogBackgroundColor") val dialogBackgroundColor: String = "#FFFFFF",
    @SerializedName("dialogForegroundColor") val dialogForegroundColor: String = "#180D43",
    @SerializedName("buttonForegroundColor") val buttonForegroundColor: String = "#FFFFFF",
    @SerializedName("fontFamily") val fontFamily: String = "",
    @SerializedName("buttonBackgroundColor") val buttonBackgroundColor: String = "#37CD8F",
    @SerializedName("buttonDenyBackgroundColor") val buttonDenyBackgroundColor: String = "#7A3FF1",
    @SerializedName("linkColor") val linkColor: String = "#7A3FF1",
    @SerializedName("buttonDenyForegroundColor") val buttonDenyForegroundColor: String = "#FFFFFF",
    @SerializedName("infoDialogForegroundColor") val infoDialogForegroundColor: String = "#180D43",
    @SerializedName("infoDialogBackgroundColor") val infoDialogBackgroundColor: String = "#FFFFFF"
) : Parcelable
