/*
 * Turns the outcome of a user-info request into bus events. A reply yields both a login event and
 * a user-info event carrying the body. A transport failure yields only a failed user-info event
 * with the error message.
 */
package com.base.managers

import com.base.events.LoginEvent
import com.base.events.UserInfoEvent
import com.base.models.UserData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class GetUserInfoCallback : Callback<UserData> {

    override fun onFailure(call: Call<UserData>, t: Throwable) {
        Timber.e(t, "Fail to fetch user info, message: " + t.message)
        FetchManager.bus.post(UserInfoEvent(false, null, t.message))
    }

    override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
        val userData = response.body()
        val userDataNotNull = userData != null

        FetchManager.bus.post(LoginEvent(response.isSuccessful, userDataNotNull, response.message()))
        FetchManager.bus.post(UserInfoEvent(response.isSuccessful, userData, response.message()))
    }
}
