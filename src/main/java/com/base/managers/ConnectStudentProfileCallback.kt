package com.base.managers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

// The outcome of connecting a student profile is not handled.
class ConnectStudentProfileCallback : Callback<Void> {


    /**
     * Neither method posts to the bus, so nothing waits on this result.
     */
    override fun onFailure(call: Call<Void>, t: Throwable) {

    }

    override fun onResponse(call: Call<Void>, response: Response<Void>) {

    }
}
