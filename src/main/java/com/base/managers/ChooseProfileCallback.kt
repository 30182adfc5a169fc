/*
 * Completes choosing a profile: a success status renames the returned user data after the chosen
 * profile, saves it in the shared cache and records the last-online time, and then an event
 * reports the outcome.
 */
package com.base.managers

import com.base.models.Cache
import com.base.models.UserData
import com.base.profiles.ChooseProfileEvent
import com.base.profiles.Profile

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChooseProfileCallback(private val profile: Profile) : Callback<UserData> {

    override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
        if (response.isSuccessful) {
            val userData = response.body()!!
            userData.userName = profile.name
            Cache.sharedInstance().saveUserData(userData)
            Manager.sharedInstance().setDateWhenUserWasLastOnline()
        }
        // Posted for every reply with an empty message; on an error status the flag is false and
        // the body is null.
        FetchManager.bus.post(ChooseProfileEvent(response.isSuccessful, response.body(), ""))
    }

    override fun onFailure(call: Call<UserData>, t: Throwable) {
        FetchManager.bus.post(ChooseProfileEvent(false, null, t.message))

    }
}
