/*
 * A parcelable disclosure record; type alone may be left out and defaults to null.
 */
package com.dorrotro.mobile_sdk.data.model

import android.os.Parcelable
import androidx.annotation.Keep
import kotlinx.parcelize.Parcelize

@Keep
@Parcelize
data class Disclosure(
    val name: String,
    val provider: String,
    val expiry: String,
    val purpose: String,
    val type: DisclosureType? = null,
    val classification: String,
    val rule: String
) : Parcelable
