/*
 * Holds one audio clip entry, made of a word id, a file path and clip begin and end positions, and
 * makes it Parcelable so Android can pass it by value in Intents and Bundles.
 */
package com.base.models

import android.os.Parcel
import android.os.Parcelable

data class AudioFileInfo(var wordId: String? = "", var pathName: String? = "", var clipBegin: Int = 0, var clipEnd: Int = 0) : Parcelable {

    /**
     * Reads two strings and then two ints, the same order writeToParcel writes them. Changing one
     * order without the other would swap values between fields.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString(),
            parcel.readString(),
            parcel.readInt(),
            parcel.readInt()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(wordId)
        parcel.writeString(pathName)
        parcel.writeInt(clipBegin)
        parcel.writeInt(clipEnd)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<AudioFileInfo> {
        override fun createFromParcel(parcel: Parcel): AudioFileInfo {
            return AudioFileInfo(parcel)
        }

        override fun newArray(size: Int): Array<AudioFileInfo?> {
            return arrayOfNulls(size)
        }
    }

}
