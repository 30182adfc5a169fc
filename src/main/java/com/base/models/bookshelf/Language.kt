/*
 * Holds audio and text language settings, with Gson keys matching the property names, and makes
 * them Parcelable. The two strings and two string lists go through the Parcel in the order audio,
 * audioLanguages, text, textPrimary, and the constructor must read them in exactly that order.
 */
package com.base.models.bookshelf

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class Language(
    @SerializedName("audio")
    val audio: String? = "",
    @SerializedName("audioLanguages")
    val audioLanguages: List<String>? = listOf(),
    @SerializedName("text")
    val text: List<String>? = listOf(),
    @SerializedName("textPrimary")
    val textPrimary: String? = ""
): Parcelable{
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.createStringArrayList(),
        parcel.createStringArrayList(),
        parcel.readString()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(audio)
        dest.writeStringList(audioLanguages)
        dest.writeStringList(text)
        dest.writeString(textPrimary)
    }

    companion object CREATOR : Parcelable.Creator<Language> {
        override fun createFromParcel(parcel: Parcel): Language {
            return Language(parcel)
        }

        override fun newArray(size: Int): Array<Language?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

}
