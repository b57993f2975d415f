/*
 * Parcels two string-to-int maps around a single int by hand. The constructor reads map, int, map
 * in the same order that writeToParcel writes them, so changing one side alone shifts every value.
 */
package com.dorrotro.mobile_sdk.data.model

import android.os.Parcel
import android.os.Parcelable

data class DataRetention(
    val purposes: Map<String, Int>,
    val stdRetention: Int,
    val specialPurposes: Map<String, Int>
) : Parcelable {

    constructor(parcel: Parcel) : this(
        parcel.readIntMap(),
        parcel.readInt(),
        parcel.readIntMap()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeIntMap(purposes)
        parcel.writeInt(stdRetention)
        parcel.writeIntMap(specialPurposes)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<DataRetention> {
        override fun createFromParcel(parcel: Parcel): DataRetention {
            return DataRetention(parcel)
        }

        override fun newArray(size: Int): Array<DataRetention?> {
            return arrayOfNulls(size)
        }

        // Writes the entry count, then each key/value pair
        private fun Parcel.writeIntMap(map: Map<String, Int>) {
            // The count goes first so that readIntMap knows how many key and value pairs follow.
            writeInt(map.size)
            for ((k, v) in map) {
                writeString(k)
                writeInt(v)
            }
        }

        /**
         * Reads the count written by writeIntMap, then that many pairs; a count of zero or less
         * gives an empty map.
         */
        private fun Parcel.readIntMap(): Map<String, Int> {
            return mutableMapOf<String, Int>().also { map ->
                val size = readInt()
                for (i in 0 until size) {
                    // A null key becomes an empty string, so two null keys end up as one entry and
                    // the later value wins.
                    val key = readString() ?: ""
                    val value = readInt()
                    map[key] = value
                }
            }
        }
    }

}
