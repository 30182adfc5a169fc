/*
 * Handles a student login reply much like the username login. On success it caches the user data
 * and the last-online time, and every reply or failure posts a login event.
 */
package com.base.managers

import com.base.events.LoginEvent
import com.base.models.Cache
import com.base.models.UserData
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class StudentLoginCallback(private val studentId: String) : Callback<UserData> {

    override fun onResponse(call: Call<UserData>, response: Response<UserData>) {
        if (response.isSuccessful) {
            val userData = response.body()!!
            // The stored name is looked up in Cache by the student id rather than taken from the
            // reply.
            userData.userName = Cache.sharedInstance().getStudentNameById(studentId)
            Cache.sharedInstance().saveUserData(userData)
            Manager.sharedInstance().setDateWhenUserWasLastOnline()
        }

        val userDataNotNull = response.body() != null
        FetchManager.bus.post(LoginEvent(response.isSuccessful, userDataNotNull, response.message()))
    }

    override fun onFailure(call: Call<UserData>, t: Throwable) {
        Timber.e(t, "Fail to login student: " + t.message)
        FetchManager.bus.post(LoginEvent(false, false, ""))
    }
}
