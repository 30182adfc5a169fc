/*
 * Handles a username login reply. On success it caches the returned user data and records the
 * last-online time. Every reply then posts a login event, and a transport failure posts a failed
 * one with an empty message.
 */
package com.base.managers

import com.base.events.LoginEvent
import com.base.models.Cache
import com.base.models.UserData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class LoginUserCallback(private val username: String) : Callback<UserData> {

    override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
        if (response.isSuccessful) {
            val userData = response.body()!!
            // The cached name is the username passed in, replacing whatever the reply held.
            userData.userName = username
            Cache.sharedInstance().saveUserData(userData)
            Manager.sharedInstance().setDateWhenUserWasLastOnline()
        }

        val userDataNotNull = response.body() != null
        FetchManager.bus.post(LoginEvent(response.isSuccessful, userDataNotNull, response.message()))
    }

    override fun onFailure(call: Call<UserData>, t: Throwable) {
        Timber.e(t, "Fail to login: " + t.message)
        FetchManager.bus.post(LoginEvent(false, false, ""))
    }
}
