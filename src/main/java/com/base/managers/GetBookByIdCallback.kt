package com.base.managers

import com.base.events.BookEvent
import com.base.models.bookshelf.Book

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class GetBookByIdCallback(private val bookId: String) : Callback<Book> {

    override fun onResponse(call: Call<Book>, response: Response<Book>) {
        val isValid = response.body() != null

        // Only a reply with a body posts an event, so the validity flag here is always true.
        if (isValid) {
            val book = response.body()!!

            FetchManager.bus.post(BookEvent(response.isSuccessful, isValid, book))
        }

    }

    /**
     * Logs the id, then posts an event with both flags false and no book.
     */
    override fun onFailure(call: Call<Book>, t: Throwable) {
        Timber.e(t, "getBookById: Failed to download book with id: $bookId, message: ${t.message}")
        FetchManager.bus.post(BookEvent(false, false, null))
    }

}
