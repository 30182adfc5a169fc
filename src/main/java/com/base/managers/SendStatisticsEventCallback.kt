package com.base.managers

import com.base.models.Cache
import com.base.statistics.Event
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

/**
 * events are the ones this call sends, already taken out of the queue: a failed upload puts them
 * back at its front, ahead of any queued meanwhile, so the next flush sends them again.
 */
class SendStatisticsEventCallback(private val events: List<Event>) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        Timber.e("Fail sending BookOpened: " + t.message)
        Cache.sharedInstance().getEventList().addAll(0, events)
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        Timber.d("Success sending BookOpened: " + response)
        // An error status is a failed upload too.
        if (!response.isSuccessful) Cache.sharedInstance().getEventList().addAll(0, events)
    }
}
