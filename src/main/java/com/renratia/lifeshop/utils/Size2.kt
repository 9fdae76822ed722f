/*
 * Passes an integer width and height between Android components as a Parcelable. writeToParcel
 * writes both ints in a fixed order, and CREATOR rebuilds the object through the parcel
 * constructor.
 */
package com.renratia.lifeshop.utils

import android.os.Parcel
import android.os.Parcelable

data class Size2(val width: Int, val height: Int) : Parcelable {
    /**
     * Reads width and then height, the order writeToParcel writes them. Swapping either side would
     * transpose the values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(width)
        parcel.writeInt(height)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "$width x $height"
    }

    companion object CREATOR : Parcelable.Creator<Size2> {
        override fun createFromParcel(parcel: Parcel): Size2 {
            return Size2(parcel)
        }

        override fun newArray(size: Int): Array<Size2?> {
            return arrayOfNulls(size)
        }
    }
}
