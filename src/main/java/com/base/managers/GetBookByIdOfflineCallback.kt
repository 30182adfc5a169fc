package com.base.managers

import com.base.enums.GetOfflineBooksEvent
import com.base.models.Cache
import com.base.models.bookshelf.Book

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

/**
 * Results collect in books, and bookIds is the full request. Completion is reached when the two
 * sizes match.
 */
class GetBookByIdOfflineCallback(private val books: MutableList<Book>, private val bookId: String, private val bookIds: ArrayList<String>) : Callback<Book> {

    override fun onResponse(call: Call<Book>, response: Response<Book>) {
        val isValid = response.body() != null

        if (isValid) {
            val book = response.body()!!
            books.add(book)

            Cache.sharedInstance().setBookDownloaded(bookId, book)
        }

        // Report only once every requested book has arrived
        if (books.size == bookIds.size)
            // The flags describe only the reply that completed the set. For example, with three
            // ids, the third arrival decides them.
            FetchManager.bus.post(GetOfflineBooksEvent(response.isSuccessful, isValid, response.message()))


    }

    override fun onFailure(call: Call<Book>, t: Throwable) {	
        // Only the last requested book reports the failure, falling back to the cached offline books
        if (bookId == bookIds[bookIds.size - 1]) {
            Timber.e(t, "getBookById: Failed to download book with id: $bookId, message: ${t.message}")

            val downloadedBooks = Cache.sharedInstance().getDownloadedBooks()
            // If cached offline books exist, the failure is reported as success so the cached
            // books can be used.
            if (downloadedBooks != null && downloadedBooks.offlineBooks != null && downloadedBooks.offlineBooks!!.isNotEmpty()) {
                FetchManager.bus.post(GetOfflineBooksEvent(true, true, ""))
            } else
                FetchManager.bus.post(GetOfflineBooksEvent(false, false, ""))
        }
    }

}
