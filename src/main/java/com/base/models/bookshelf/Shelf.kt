/*
 * Models a bookshelf with a title, an optional book list and a type string, and uses the type
 * constants to classify it as a history, favorites, user or downloaded shelf. appendBook adds or
 * replaces books, and shouldBeVisible and getDisplayTitle decide how the shelf is shown.
 * writeToParcel pairs with the Parcel constructor, which must read the same fields in the same
 * order, including the null flag and count that come before the books.
 */
package com.base.models.bookshelf

import android.content.Context
import android.os.Parcel
import android.os.Parcelable

import com.base.R
import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Only the history type is visible outside this file. Within this class, setIsUsers is the only
 * member that assigns a type.
 */
const val TYPE_HISTORY = "history"
private const val TYPE_FAVORITES = "favorites"
private const val TYPE_USERS = "user"
private const val TYPE_DOWNLOADED_BOOKS = "downloaded"

class Shelf(
    @SerializedName("_id")
    var id: String? = null,
    var title: String? = null,
    var books: MutableList<Book>? = null,
    var type: String? = null,
    var icon: String? = null,
    var isPublished: Boolean = false
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        // A leading flag tells whether the book list was null when written
        if (parcel.readInt() != 0) {
            ArrayList<Book>().apply {
                // A count of 0 gives the empty range 1..0, so an empty but non-null list is
                // restored.
                for (i in 1..parcel.readInt()) {
                    add(Book.CREATOR.createFromParcel(parcel))
                }
            }
        } else null,
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0
    )

    val booksCount get() = books?.size ?: 0
    val isHistory get() = type == TYPE_HISTORY
    val isFavorite get() = type == TYPE_FAVORITES
    val isUsers get() = type == TYPE_USERS
    val isDownloadedBooks get() = type == TYPE_DOWNLOADED_BOOKS

    /**
     * History and favorites shelves are hidden when they are empty. Every other type, including a
     * null type, stays visible with zero books.
     */
    fun shouldBeVisible() = booksCount >= 1 || !(isHistory || isFavorite)

    /**
     * Creates the list on first use. A book that indexOf finds, which depends on Book's equality,
     * is replaced at its index; any other book goes to the end, so the list keeps one entry per
     * equal book.
     */
    fun appendBook(book: Book) {
        if (books == null) {
            books = mutableListOf()
        }
        val books = books!!
        val position = books.indexOf(book)
        if (position == -1) {
            books.add(book)
        } else {
            books[position] = book
        }
    }

    fun getDisplayTitle(context: Context): String {
        return when {
            isHistory -> context.getString(R.string.last_read)
            isFavorite -> context.getString(R.string.favorites)
            else -> {
                // Needs a non-null, non-empty title and capitalizes only its first character, so
                // "science fiction" becomes "Science fiction".
                return title!!.substring(0, 1).uppercase() + title!!.substring(1)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(title)
        books.apply {
            if (this != null) {
                // Writes flag 1, then the size, then each book in turn; a null list writes only
                // flag 0.
                parcel.writeInt(1)
                parcel.writeInt(size)
                forEach { it.writeToParcel(parcel, 0) }
            } else
                parcel.writeInt(0)
        }
        parcel.writeString(type)
        parcel.writeString(icon)
        parcel.writeInt(if (isPublished) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<Shelf> {
        override fun createFromParcel(parcel: Parcel): Shelf {
            return Shelf(parcel)
        }

        override fun newArray(size: Int): Array<Shelf?> {
            return arrayOfNulls(size)
        }
    }

    fun setIsUsers() {
        type = TYPE_USERS
    }


}
