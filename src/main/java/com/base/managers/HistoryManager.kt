/*
 * Keeps a most-recent-first list of opened books in a locally stored History and announces it on
 * the shared bus. insertBook reads, reorders, saves and posts the list. requestHistory reposts the
 * stored list depending on two Cache flags, and removeBookFromHistory sets the reset flag it
 * checks.
 */
package com.base.managers

import com.base.ZalbetecApplication
import com.base.helpers.SnappyDBHelper
import com.base.models.Cache
import com.base.models.History
import com.base.models.bookshelf.Book

class HistoryManager private constructor() {

    companion object {
        private val instance = HistoryManager()

        fun get(): HistoryManager = instance
    }

    fun insertBook(book: Book?) {
        checkContext()
        // A null book is ignored, but only after the context check, which can still throw.
        book ?: return

        var history = loadHistory()
        if (history == null) {
            history = History()
        }

        var books: ArrayList<Book>? = history.books
        if (books == null) {
            books = ArrayList()
        }
        // Removing before inserting at index 0 moves a book that is already listed to the front
        // instead of duplicating it; the removal depends on Book equality.
        books.remove(book)
        books.add(0, book)

        history.books = books
        SnappyDBHelper.saveHistory(history)
        Manager.sharedInstance().bus().post(history)
    }

    fun requestHistory() {
        val history = loadHistory()
        val wasReset = Cache.sharedInstance().didResetOfHistory
        val wasHistoryUpdated = Cache.sharedInstance().wasHistoryUpdated

        // This posts when history exists and was either not reset or flagged updated. The flag is
        // cleared after posting.
        if ((!wasReset || wasHistoryUpdated) && history != null) {
            val bus = Manager.sharedInstance().bus()

            bus.post(history)
            Cache.sharedInstance().wasHistoryUpdated = false
        }
    }

    private fun loadHistory(): History? {
        checkContext()

        return SnappyDBHelper.getHistory()
    }

    private fun checkContext() {
        if (ZalbetecApplication.sharedInstance().applicationContext == null) {
            throw IllegalArgumentException("context not initialized")
        }
    }

    fun removeBookFromHistory(book: Book) {
        SnappyDBHelper.removeBookFromHistory(book)
        Cache.sharedInstance().didResetOfHistory = true
    }
}
