/*
 * Static helpers that query and edit shelves of books in place. The list form of containsBook
 * tries each shelf with the single-shelf form, and the edit methods change the passed lists
 * directly, returning nothing.
 */
package com.base.utilities

import android.text.TextUtils
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf

class ModelUtil {

    companion object {
        fun containsBook(shelves: ArrayList<Shelf>?, book: Book): Boolean {
            if (shelves != null && !shelves.isEmpty()) {
                for (shelf in shelves) {
                    if (containsBook(shelf, book)) {
                        return true
                    }
                }
            }
            return false
        }

        fun containsBook(shelf: Shelf?, book: Book?): Boolean {
            if (book == null)
                return false
            // A booksCount below 1 returns false before books is read, so an empty shelf may have
            // a null books list.
            return if (shelf == null || shelf.booksCount < 1)
                false
            else
                shelf.books!!.contains(book)
        }

        fun removeBook(shelfs: List<Shelf>?, shelfId: String, bookId: String) {
            if (shelfs == null)
                return
            for (shelf in shelfs) {
                if (TextUtils.equals(shelfId, shelf.id)) {
                    val size = shelf.booksCount
                    // Only the first matching book on each matching shelf is removed; the break
                    // stops the loop from indexing past the shortened list.
                    for (i in 0 until size) {
                        if (TextUtils.equals(shelf.books!![i].id, bookId)) {
                            shelf.books!!.removeAt(i)
                            break
                        }
                    }
                }
            }
        }

        fun addBook(shelfs: MutableList<Shelf>, shelf: Shelf, book: Book) {
            // indexOf uses Shelf.equals; an absent shelf is added as is, without appendBook being
            // called.
            val index = shelfs.indexOf(shelf)
            if (index == -1) {
                shelfs.add(shelf)
            } else {
                shelfs[index].appendBook(book)
            }
        }

        fun findShelf(name: String, list: ArrayList<Shelf>?): Shelf {
            // A null list or a missing title throws, so the result is never null.
            for (s in list!!) {
                if (TextUtils.equals(name, s.title)) {
                    return s
                }
            }
            throw IllegalArgumentException("couldn't find shelf $name in $list")
        }

        fun findShelfOfType(type: String, list: List<Shelf>?): Shelf? {
            if(list == null) {
                return null
            }
            for (s in list!!) {
                if (TextUtils.equals(type, s.type)) {
                    return s
                }
            }
            return null
        }


        // Removes the item from the given list itself; the list must be mutable at runtime
        fun <T> removeObject(list: List<T>?, item: T?) {
            // A null or empty list returns before the cast, so an immutable empty list is
            // accepted.
            if (list == null || list.isEmpty())
                return
            (list as MutableCollection<T?>).remove(item)
        }

    }

}
