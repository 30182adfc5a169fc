/*
 * Caches the fetched classroom and posts an event with status and body flags and a message. The
 * event omits the classroom, so subscribers must read it from the cache.
 */
package com.base.managers

import com.base.events.ClassroomEvent
import com.base.models.Cache
import com.base.models.classroom.Classroom

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import timber.log.Timber

class GetClassroomCallback : Callback<Classroom> {

    override fun onResponse(call: Call<Classroom>, response: Response<Classroom>) {

        val classroom = response.body()
        // Any reply overwrites the cached classroom, so an error status leaves it null.
        Cache.sharedInstance().classroom = classroom

        val isValid = response.body() != null

        FetchManager.bus.post(ClassroomEvent(response.isSuccessful, isValid, response.message()))
    }

    override fun onFailure(call: Call<Classroom>, t: Throwable) {
        Timber.e(t, "Fail to get classroom: ${t.message}")
        FetchManager.bus.post(ClassroomEvent(false, false, ""))
    }

}
