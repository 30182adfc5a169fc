/*
 * Wraps a nullable list of shelves so the whole list can travel as one Parcelable. writeToParcel
 * writes a presence flag, then the count and each shelf, and the constructor reads them back the
 * same way, so both a null list and an empty list survive the round trip.
 */
package com.base.models.bookshelf

import android.os.Parcel
import android.os.Parcelable

import java.util.ArrayList

data class ShelfWrapper(
    var list: ArrayList<Shelf>? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        // A leading flag tells whether the list was null when written
        if (parcel.readInt() != 0) {
            arrayListOf<Shelf>().apply {
                for (i in 1..parcel.readInt()) {
                    add(Shelf.CREATOR.createFromParcel(parcel))
                }
            }
        } else null
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each shelf writes its own fields, including its books, one after another following the
        // count.
        list?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { shelf -> shelf.writeToParcel(parcel, 0) }
        } ?: parcel.writeInt(0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShelfWrapper> {
        override fun createFromParcel(parcel: Parcel): ShelfWrapper {
            return ShelfWrapper(parcel)
        }

        override fun newArray(size: Int): Array<ShelfWrapper?> {
            return arrayOfNulls(size)
        }
    }
}
