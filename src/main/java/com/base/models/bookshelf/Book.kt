/*
 * Models a book that Android components can pass to each other as a Parcelable. Its file type is
 * worked out lazily, cover URLs are built through AppUtil, and audio download URLs come from the
 * stored archive url. getUrl may rewrite that url to the ".base.zip" form, and
 * getAudioZipNameFromUrl, getAudioUrl and shouldUseBaseInDownloadUrl all read the same url, so
 * they depend on one suffix convention. Equality and hashing use only the id. writeToParcel and
 * CREATOR.createFromParcel must keep the same field order and the same presence flags for the
 * optional map, language and list.
 */
package com.base.models.bookshelf

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.base.BuildConfig
import com.base.enums.BookFileTypeEnum
import com.base.utilities.AppUtil
import java.util.regex.Pattern

class Book(
    private var _id: String = "",
    var title: String? = null,
    private var url: String? = null,
    private var frontcover: String? = null,
    var frontcover_width: Int = 0,
    var frontcover_height: Int = 0,
    private var frontcover_thumbnail: String? = null,
    private var backcover: String? = null,
    var publisher: String? = null,
    var author: String? = null,
    var illustrator: String? = null,
    private var read_length: String? = null,
    private var recitation: String? = null,
    var summary: String? = null,
    var orientation: String? = null,
    var chunks: Array<String>? = null,
    var chunksMap: Map<Int, String>? = null,
    var tags: Array<String>? = null,
    var epubProperties: EpubProperties? = null,
    var language: Language? = null,
    var downloadedLanguages: ArrayList<String>? = null,
    var lastUsedLanguage: String? = null
) : Parcelable
{
    var nrOfPagesUserHasRead: Int = 0
        set(nrOfPagesUserHasRead) {
            // A value above the page count resets progress to zero: with read_length "20", setting
            // 25 stores 0 while setting 20 stores 20.
            field = if (getNumberOfPages() < nrOfPagesUserHasRead) 0 else nrOfPagesUserHasRead
        }

    // Derived from the url and chunks on first access unless set explicitly
    var bookFileTypeEnum: BookFileTypeEnum? = null
        get() {
            if (field == null) {
                // The literal string "null" counts as a missing url, so such a book falls through
                // to the chunk check.
                field = if (!TextUtils.isEmpty(url) && url != "null") {
                    BookFileTypeEnum.EPUB
                } else  {
                    // Non-empty chunks give ZIP, and null or empty chunks give UNKNOWN. UNKNOWN is
                    // cached too, because the field is non-null from then on.
                    chunks?.let { chunks ->
                        if (chunks.isNotEmpty()) {
                            BookFileTypeEnum.ZIP
                        } else {
                            BookFileTypeEnum.UNKNOWN
                        }
                    } ?: BookFileTypeEnum.UNKNOWN
                }
            }
            return field
        }

    // Switches the stored url to the ".base.zip" archive when audio is downloaded separately
    fun getUrl(): String? {
        val url = url
        // The url must be non-null or this throws. A url that already ends in ".base.zip" is
        // returned as is, so repeated calls do not stack suffixes.
        if (url!!.endsWith(".base.zip")) {
            return url
        }

        if (url.startsWith("https://books.example") || isAudioDownloadable) {
            // Every ".zip" occurrence is replaced, so ".../story.zip" becomes
            // ".../story.base.zip". The new url is stored, so later calls and
            // shouldUseBaseInDownloadUrl see the rewritten form.
            this.url = url.replace(".zip", ".base.zip")
        }

        return this.url
    }

    fun getFrontcover(): String? {
        return AppUtil.getUrl(_id, frontcover ?: "")
    }

    val frontcoverThumbnail: String? get() {
        return AppUtil.getUrl(_id, frontcover_thumbnail ?: "")
    }

    fun getBackcover(): String? {
        return AppUtil.getUrl(_id, backcover ?: "")
    }

    fun getNumberOfPages() : Int {
        // A null or empty read_length counts as zero pages. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException.
        return (if (read_length.isNullOrEmpty()) 0 else Integer.valueOf(read_length!!))
    }

    fun isRTL(): Boolean {
        return if (BuildConfig.ENABLE_ARABIC_BOOK_READER) {
            // This is a case-insensitive match on the primary text code, and a missing language or
            // code gives false.
            language?.textPrimary?.equals("ara", true) ?: false
        } else {
            false
        }
    }

    fun getAudioZipNameFromUrl(code: String): String {
        // With ".../story.base.zip" and code "en", the base pattern captures "story" and the
        // result is "story.en.zip". The boolean from matches() is ignored, so a url that does not
        // match makes group(1) throw IllegalStateException.
        var p = Pattern.compile(".+/(.+)\\.zip")
        if (shouldUseBaseInDownloadUrl) {
            p = Pattern.compile(".+/(.+)\\.base.zip")
        }

        val m = p.matcher(url!!)
        m.matches()
        val fileName = m.group(1)
        return "$fileName.$code.zip"
    }

    fun getAudioUrl(code: String): String {
        return if (shouldUseBaseInDownloadUrl) {
            // For example, ".../story.base.zip" with code "fr" becomes ".../story.fr.zip".
            url!!.replace(".base.zip", ".$code.zip")
        } else {
            url!!.replace(".zip", ".$code.zip")
        }
    }

    // This is true when the url already has the base suffix or when getUrl would rewrite it, so
    // the audio helpers agree with getUrl.
    val shouldUseBaseInDownloadUrl: Boolean get() = url!!.endsWith(".base.zip") || url!!.startsWith("https://books.example") || isAudioDownloadable

    val id: String get() {
        return _id!!
    }

    // Audio needs both a non-empty audio value and a non-empty audioLanguages list.
    val isAudioDownloadable get() =
        if (language?.audio.isNullOrEmpty()) {
            false
        } else {
            language?.audioLanguages?.isNullOrEmpty() == false
        }

    fun addDownloadedLanguage(language: String) {
        // The list is created on first use, and a language is added only when absent, so
        // duplicates are ignored.
        downloadedLanguages?: run {
            downloadedLanguages = ArrayList()
        }

        downloadedLanguages?.takeUnless { it.contains(language) }
            ?.add(language)
    }

    fun hasSound(): Boolean {
        // Sound comes either from a recitation flag of exactly "true" (case-sensitive) or from a
        // non-empty language audio value.
        if (recitation.isNullOrEmpty() || !recitation.equals("true")) {
            if (language?.audio.isNullOrEmpty()) {
                return false
            }
        }

        return true
    }

    fun hasMultipleLanguages(): Boolean {
        language?.audioLanguages?.let {
            // This needs two or more audio languages, and a null list gives false.
            return !it.isNullOrEmpty() && it.size >= 2
        } ?: run {
            return false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Classes are compared exactly, so an instance of a subclass never equals a Book.
        if (javaClass != other?.javaClass) return false

        other as Book

        return _id == other._id
    }

    override fun hashCode(): Int {
        return _id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(_id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(frontcover)
        parcel.writeInt(frontcover_width)
        parcel.writeInt(frontcover_height)
        parcel.writeString(frontcover_thumbnail)
        parcel.writeString(backcover)
        parcel.writeString(publisher)
        parcel.writeString(author)
        parcel.writeString(illustrator)
        parcel.writeString(read_length)
        parcel.writeString(recitation)
        parcel.writeString(summary)
        parcel.writeString(orientation)
        parcel.writeStringArray(chunks)
        // chunksMap
        chunksMap?.let {
            // A presence flag of 1 is followed by the size and then the key/value pairs, while 0
            // means null. createFromParcel reads back the same layout.
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.entries.forEach { entry ->
                parcel.writeInt(entry.key)
                parcel.writeString(entry.value)
            }
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeStringArray(tags)
        parcel.writeParcelable(epubProperties, flags)
        // language
        language?.let {
            parcel.writeInt(1)
            // Language is written inline rather than through writeParcelable, so no class name
            // comes before it, and createFromParcel calls Language.createFromParcel directly.
            language!!.writeToParcel(parcel, 0)
        } ?: run {
            parcel.writeInt(0)
        }
        // downloadedLanguages
        downloadedLanguages?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { parcel.writeString(it) }
        } ?: run {
            parcel.writeInt(0)
        }
        parcel.writeString(lastUsedLanguage)
    }

    companion object CREATOR : Parcelable.Creator<Book> {
        override fun createFromParcel(parcel: Parcel): Book {
            return Book(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.createStringArray(),
                // chunksMap
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    // LinkedHashMap keeps the entries in the order they were written. The loop
                    // runs exactly size times, and a null value string would throw.
                    LinkedHashMap<Int, String>(size).apply {
                        var i = 0
                        while (i++ != size) {
                            this[parcel.readInt()] = parcel.readString()!!
                        }
                    }
                } else {
                    null
                },
                parcel.createStringArray(),
                parcel.readParcelable(Book::class.java.classLoader),
                // language
                if (parcel.readInt() != 0) {
                    Language.createFromParcel(parcel)
                } else {
                    null
                },
                // downloadedLanguages
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    ArrayList<String>(size).apply {
                        var i = 0
                        while (i++ != size) {
                            add(parcel.readString()!!)
                        }
                    }
                } else {
                    null
                },
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Book?> {
            return arrayOfNulls(size)
        }
    }
}
