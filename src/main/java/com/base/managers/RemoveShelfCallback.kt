/*
 * Posts whether deleting the given shelf succeeded. An error status reuses onFailure with a null
 * throwable, so both failure routes post the same event carrying the shelf.
 */
package com.base.managers

import com.base.events.ShelfRemovedEvent
import com.base.models.bookshelf.Shelf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RemoveShelfCallback(private val shelf: Shelf) : Callback<String> {

	override fun onResponse(call: Call<String>, response: Response<String>) {
		if (response.isSuccessful) {
			FetchManager.bus.post(ShelfRemovedEvent(shelf, true))
		} else {
			onFailure(call, null)
		}

	}

	override fun onFailure(call: Call<String>, t: Throwable?) {
		FetchManager.bus.post(ShelfRemovedEvent(shelf, false))
	}
}
