/*
 * Reports on the bus whether removing a book from a shelf succeeded, tagged with the book and
 * shelf ids.
 */
package com.base.managers

import com.base.events.ShelvesBookRemovedEvent
import com.base.models.bookshelf.ShelfWrapper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Callback for removing books from shelf.
 */
class RemoveBookFromShelfCallback(private val bookId: String, private val shelfId: String) : Callback<ShelfWrapper> {

	override fun onResponse(call: Call<ShelfWrapper>, response: Response<ShelfWrapper>) {
		if (response.isSuccessful) {
			FetchManager.bus.post(ShelvesBookRemovedEvent(bookId, shelfId, true))
		} else {
			// An error status goes through onFailure with a null throwable, so both failure routes
			// post the same event.
			onFailure(call, null)
		}
	}

	override fun onFailure(call: Call<ShelfWrapper>, t: Throwable?) {
		FetchManager.bus.post(ShelvesBookRemovedEvent(bookId, shelfId, false))
	}
}
