/*
 * Reports whether deleting a profile succeeded, tagged with the id given at construction so
 * subscribers know which deletion finished, plus the status or failure message.
 */
package com.base.managers

import com.base.profiles.DeleteProfileEvent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeleteProfileCallback(private val profileId: String) : Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        FetchManager.bus.post(DeleteProfileEvent(false, profileId, t.message))

    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        FetchManager.bus.post(DeleteProfileEvent(response.isSuccessful, profileId, response.message()))
    }
}
