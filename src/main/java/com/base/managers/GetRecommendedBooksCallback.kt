/*
 * Caches the recommended books and posts them in an event with flags for a success status and a
 * present body.
 */
package com.base.managers

import com.base.events.RecommendedBooksEvent
import com.base.models.Cache
import com.base.models.bookshelf.Book

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetRecommendedBooksCallback : Callback<ArrayList<Book>> {

    override fun onResponse(call: Call<ArrayList<Book>>, response: Response<ArrayList<Book>>) {
        val isValid = response.body() != null
        val recommendedBooks = response.body()
        // Any reply replaces the cached list, so a reply without a body clears it; network
        // failures leave it untouched.
        Cache.sharedInstance().recommendedBooks = recommendedBooks

        FetchManager.bus.post(RecommendedBooksEvent(response.isSuccessful, isValid, recommendedBooks))
    }

    override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
        FetchManager.bus.post(RecommendedBooksEvent(false, false, null))
    }
}
