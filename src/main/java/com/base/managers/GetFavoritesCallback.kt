/*
 * Posts the favourite books on a success status; error statuses and network failures both post a
 * failed event with no list.
 */
package com.base.managers

import com.base.events.FavoritesEvent
import com.base.models.bookshelf.Book

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetFavoritesCallback : Callback<ArrayList<Book>> {

    override fun onResponse(call: Call<ArrayList<Book>>, response: Response<ArrayList<Book>>) {

        if (response.isSuccessful) {

            FetchManager.bus.post(FavoritesEvent(true, response.body()))

        } else {
            // Passing a null throwable works because onFailure takes a nullable Throwable.
            onFailure(call, null)
        }
    }

    override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable?) {
        FetchManager.bus.post(FavoritesEvent(false, null))
    }
}
