/*
 * A page record that crosses Android process and component boundaries as a Parcelable.
 * writeToParcel and createFromParcel must read and write the same fields in the same order, or
 * every later field is misread.
 */
package com.base.reader

import android.os.Parcel
import android.os.Parcelable
import com.base.models.AudioFileInfo

data class Page(
    val audioUrl: String? = "",
    val audioInfo: List<AudioFileInfo>? = emptyList(),
    val pagePath: String = "",
    val pageData: String = ""
) : Parcelable {
    override fun toString(): String {
        // For example, "book/pages/p3.html" becomes "p3.html" followed by a newline.
        return pagePath.substringAfterLast("/") + "\n"
    }

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(audioUrl)
        // The 1 or 0 flag keeps a null list distinct from an empty one across the round trip.
        if (audioInfo != null) {
            writeInt(1)
            writeInt(audioInfo.size)
            // Each entry is read back in order by AudioFileInfo.CREATOR.
            audioInfo.forEach { it.writeToParcel(this, 0)}
        } else {
            writeInt(0)
        }
        writeString(pagePath)
        writeString(pageData)
    }

    override fun describeContents(): Int { return 0 }

    companion object CREATOR : Parcelable.Creator<Page> {
        override fun createFromParcel(parcel: Parcel): Page = with(parcel) {
            val audioUrl = readString()
            var audioInfo: MutableList<AudioFileInfo>? = null
            if (readInt() != 0) {
                val audioInfoSize = readInt()
                audioInfo = mutableListOf()
                for(i in 0 until audioInfoSize) {
                    val info = AudioFileInfo.CREATOR.createFromParcel(parcel)
                    audioInfo.add(info)
                }
            }
            // The !! throws if a null string was written here.
            val pagePath = readString()!!
            val pageData = readString()!!
            return@with Page(audioUrl, audioInfo, pagePath, pageData)
        }

        override fun newArray(size: Int): Array<Page?> {
            return arrayOfNulls(size)
        }
    }
}
