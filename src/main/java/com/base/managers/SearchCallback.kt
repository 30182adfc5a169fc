/*
 * Reports a search for the given text on the bus and records it for analytics. Every outcome posts
 * a search event with the success flag and any body. It then sends a search or search-error
 * tracking event labelled with the query.
 */
package com.base.managers

import com.base.enums.GAActionEnum
import com.base.events.SearchEvent
import com.base.search.SearchResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchCallback(private val text: String) : Callback<SearchResponse> {

    override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
        // This runs for every HTTP reply; an error status (no body) is a failed search, as in
        // onFailure.
        FetchManager.bus.post(SearchEvent(text, response.isSuccessful, response.body()))
        if (response.isSuccessful)
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH, "Query: $text")
        else
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH_ERROR, "Query: " + text + ", error:" + response.message())
    }

    override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
        FetchManager.bus.post(SearchEvent(text, false, null))
        // A failure with no exception message yields the label text "error:null", since Kotlin
        // concatenates null as that word.
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH_ERROR, "Query: " + text + ", error:" + t.message)
    }
}
