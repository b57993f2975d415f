/*
 * Parcels a cookie's four text fields by hand, and the parcel constructor must read them in the
 * same order that writeToParcel writes them.
 */
package com.dorrotro.mobile_sdk.data.model

import android.os.Parcel
import android.os.Parcelable

data class Cookie(
    val expiry: String,
    val purpose: String,
    val provider: String,
    val classification: String
): Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(expiry)
        parcel.writeString(purpose)
        parcel.writeString(provider)
        parcel.writeString(classification)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Cookie> {
        override fun createFromParcel(parcel: Parcel): Cookie {
            return Cookie(parcel)
        }

        override fun newArray(size: Int): Array<Cookie?> {
            return arrayOfNulls(size)
        }
    }

}
