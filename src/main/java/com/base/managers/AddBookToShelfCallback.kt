/*
 * Applies the outcome of adding a book to a shelf: a success status updates the shelf locally,
 * queues it in the shared cache and posts a success event; any other outcome posts a failure
 * event.
 */
package com.base.managers

import com.base.events.ShelvesBookAddEvent
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.models.bookshelf.ShelfWrapper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class AddBookToShelfCallback(private val shelf: Shelf, private val book: Book) : Callback<ShelfWrapper> {

    override fun onFailure(call: Call<ShelfWrapper>, t: Throwable?) {
        FetchManager.bus.post(ShelvesBookAddEvent(book, shelf, false))
    }

    override fun onResponse(call: Call<ShelfWrapper>, response: Response<ShelfWrapper>) {
        if (response.isSuccessful) {
            shelf.appendBook(book)
            Cache.sharedInstance().addShelfToBeAdded(shelf)
            FetchManager.bus.post(ShelvesBookAddEvent(book, shelf, true))

        } else {
            // Error statuses reuse onFailure, so the shelf stays unchanged.
            onFailure(call, null)
        }

    }

}
