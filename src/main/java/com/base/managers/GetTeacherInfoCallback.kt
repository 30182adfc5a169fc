/*
 * Posts the fetched teacher data with the success flag and the HTTP status message; a network
 * failure is logged and posted with no data and the throwable's message.
 */
package com.base.managers

import com.base.events.TeacherInfoEvent
import com.base.models.TeacherData

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class GetTeacherInfoCallback : Callback<TeacherData> {

    override fun onFailure(call: Call<TeacherData>, t: Throwable) {
        Timber.e(t, "Fail to fetch user info, message: ${t.message}")
        FetchManager.bus.post(TeacherInfoEvent(false, null, t.message))
    }

    override fun onResponse(call: Call<TeacherData>, response: Response<TeacherData>) {
        val teacher = response.body()
        FetchManager.bus.post(TeacherInfoEvent(response.isSuccessful, teacher, response.message()))
    }
}
