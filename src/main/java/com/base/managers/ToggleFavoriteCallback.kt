/*
 * Hands the books of the returned favorites shelf to the caller's FavoriteCallback. A transport
 * failure calls onError instead.
 */
package com.base.managers

import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ToggleFavoriteCallback(private val callback: FetchManager.FavoriteCallback) : Callback<Shelf> {

    override fun onResponse(call: Call<Shelf>, response: Response<Shelf>) {
        var favorites: List<Book>? = null
        // An error status has no Retrofit body, so it reaches onFavorites with null rather than
        // onError.
        if (response.body() != null) {
            val shelf = response.body()!!
            favorites = shelf.books
        }
        callback.onFavorites(favorites)
    }

    override fun onFailure(call: Call<Shelf>, t: Throwable) {
        callback.onError()
    }
}
