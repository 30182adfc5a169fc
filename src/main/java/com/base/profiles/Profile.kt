/*
 * Parcelable profile record that can travel inside an intent, as EditProfileActivity receives it.
 * CREATOR rebuilds it through the secondary constructor.
 */
package com.base.profiles

import android.os.Parcel
import android.os.Parcelable

data class Profile(val id: String?, val userId: String?, val name: String?, val yearOfBirth: YearOfBirth?) : Parcelable {

    /**
     * Fields are read in the same order writeToParcel writes them; changing either order would mix
     * up the values.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readParcelable(YearOfBirth::class.java.classLoader)
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(userId)
        parcel.writeString(name)
        parcel.writeParcelable(yearOfBirth, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Profile> {
        override fun createFromParcel(parcel: Parcel): Profile {
            return Profile(parcel)
        }

        override fun newArray(size: Int): Array<Profile?> {
            return arrayOfNulls(size)
        }
    }
}
