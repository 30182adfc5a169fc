/*
 * Holds a birth year and a leap flag, either of which may be null, and implements Parcelable so it
 * can be carried in intents.
 */
package com.base.profiles

import android.os.Parcel
import android.os.Parcelable

data class YearOfBirth(
	val value: Int?,
	val leap: Boolean?) : Parcelable {
	/**
	 * Reads in the same order that writeToParcel writes, value then leap; writeValue and readValue
	 * keep nulls intact.
	 */
	constructor(parcel: Parcel) : this(
		parcel.readValue(Int::class.java.classLoader) as? Int,
		parcel.readValue(Boolean::class.java.classLoader) as? Boolean
	) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeValue(value)
		parcel.writeValue(leap)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<YearOfBirth> {
		override fun createFromParcel(parcel: Parcel): YearOfBirth {
			return YearOfBirth(parcel)
		}

		override fun newArray(size: Int): Array<YearOfBirth?> {
			return arrayOfNulls(size)
		}
	}
}
