/*
 * Carries EPUB page dimensions, an id and a version as nullable strings and makes them Parcelable.
 * writeToParcel and the Parcel constructor move all four fields as strings in one fixed order, so
 * changing either side alone would shift every later field.
 */
package com.base.models.bookshelf

import android.os.Parcel
import android.os.Parcelable

data class EpubProperties(
    val pageWidth: String? = null,
    val pageHeight: String? = null,
    val _id: String? = null,
    val version: String? = null
) : Parcelable {
    /**
     * Reads in the same order that writeToParcel writes: width, height, id, version.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(pageWidth)
        parcel.writeString(pageHeight)
        parcel.writeString(_id)
        parcel.writeString(version)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<EpubProperties> {
        override fun createFromParcel(parcel: Parcel): EpubProperties {
            return EpubProperties(parcel)
        }

        override fun newArray(size: Int): Array<EpubProperties?> {
            return arrayOfNulls(size)
        }
    }
}
