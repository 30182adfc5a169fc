package com.base.managers

import com.base.enums.GAActionEnum
import com.base.events.SearchEvent
import com.base.search.SearchResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FirstSearchCallback(private val text: String) : Callback<SearchResponse> {

    override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
        // Marked successful for any HTTP reply, error statuses included, so the body may be null.
        FetchManager.bus.post(SearchEvent(text, true, response.body()))
        // The query text goes into the tracking event on both the success and the error path.
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH, "Query: $text")
    }

    override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
        FetchManager.bus.post(SearchEvent(text, false, null))
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH_ERROR, "Query: $text, error:${t.message}")
    }

}
