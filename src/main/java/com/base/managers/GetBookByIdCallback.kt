/*
 * Delivers one book fetched by id as a book event. A reply with a body passes the book along, and
 * a reply without one or a network failure posts an empty, failed event.
 */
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

        if (isValid) {
            val book = response.body()!!

            FetchManager.bus.post(BookEvent(response.isSuccessful, isValid, book))
        } else {
            // A reply without a body (an error status) ends the request too, as onFailure does.
            FetchManager.bus.post(BookEvent(false, false, null))
        }

    }

    override fun onFailure(call: Call<Book>, t: Throwable) {
        // Only network failures are logged with the requested id; replies without a body are not
        // logged.
        Timber.e(t, "getBookById: Failed to download book with id: $bookId, message: ${t.message}")
        FetchManager.bus.post(BookEvent(false, false, null))
    }

}
