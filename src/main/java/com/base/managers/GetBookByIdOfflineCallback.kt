package com.base.managers

import com.base.enums.GetOfflineBooksEvent
import com.base.models.Cache
import com.base.models.bookshelf.Book

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

import timber.log.Timber

/**
 * Results collect in books and the ids that failed in failedBookIds; bookIds is the full request.
 * Completion is reached when every requested id is in one of the two.
 */
class GetBookByIdOfflineCallback(private val books: MutableList<Book>, private val failedBookIds: MutableList<String>, private val bookId: String, private val bookIds: ArrayList<String>) : Callback<Book> {

    override fun onResponse(call: Call<Book>, response: Response<Book>) {
        val isValid = response.body() != null

        if (isValid) {
            val book = response.body()!!
            books.add(book)

            Cache.sharedInstance().setBookDownloaded(bookId, book)
        } else {
            // A reply without a body (e.g. 404 for a book no longer served) fails this id.
            onFailure(call, HttpException(response))
            return
        }

        // Report only once every requested book has been answered
        if (books.size + failedBookIds.size == bookIds.size)
            FetchManager.bus.post(GetOfflineBooksEvent(response.isSuccessful, isValid, response.message()))


    }

    override fun onFailure(call: Call<Book>, t: Throwable) {	
        failedBookIds.add(bookId)
        // The answer that completes the set reports the failure, falling back to the cached
        // offline books
        if (books.size + failedBookIds.size == bookIds.size) {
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
