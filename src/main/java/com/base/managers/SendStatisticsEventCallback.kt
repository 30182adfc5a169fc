package com.base.managers

import com.base.models.Cache
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class SendStatisticsEventCallback : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        Timber.e("Fail sending BookOpened: " + t.message)
    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        Timber.d("Success sending BookOpened: " + response)
        // Cached events are dropped on any server reply, error statuses included. On transport
        // failure they remain.
        Cache.sharedInstance().getEventList().clear()
    }
}
