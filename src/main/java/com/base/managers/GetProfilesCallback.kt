/*
 * Posts the profile list with the success flag and a message: the HTTP status message for a reply,
 * or the throwable's message when the request failed outright.
 */
package com.base.managers

import com.base.profiles.GetProfilesEvent
import com.base.profiles.Profile

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetProfilesCallback : Callback<ArrayList<Profile>> {

    override fun onResponse(call: Call<ArrayList<Profile>>, response: Response<ArrayList<Profile>>) {
        FetchManager.bus.post(GetProfilesEvent(response.isSuccessful, response.body(), response.message()))

    }

    override fun onFailure(call: Call<ArrayList<Profile>>, t: Throwable) {
        FetchManager.bus.post(GetProfilesEvent(false, null, t.message))
    }
}
