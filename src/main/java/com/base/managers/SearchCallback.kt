package com.base.managers

import com.base.enums.GAActionEnum
import com.base.events.SearchEvent
import com.base.search.SearchResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SearchCallback(private val text: String) : Callback<SearchResponse> {

    override fun onResponse(call: Call<SearchResponse>, response: Response<SearchResponse>) {
        // This runs for every HTTP reply, so success is true whenever the server answered. For
        // error statuses the body is null.
        FetchManager.bus.post(SearchEvent(text, true, response.body()))
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH, "Query: $text")
    }

    override fun onFailure(call: Call<SearchResponse>, t: Throwable) {
        FetchManager.bus.post(SearchEvent(text, false, null))
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SEARCH_ERROR, "Query: " + text + ", error:" + t.message)
    }
}
