/*
 * Reports whether a profile edit succeeded, passing the HTTP status message on a reply or the
 * throwable's message on a network failure.
 */
package com.base.managers

import com.base.profiles.EditProfileEvent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditProfileCallback :Callback<Void> {

    override fun onFailure(call: Call<Void>, t: Throwable) {
        FetchManager.bus.post(EditProfileEvent(false, t.message))

    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        FetchManager.bus.post(EditProfileEvent(response.isSuccessful,response.message()))
    }
}
