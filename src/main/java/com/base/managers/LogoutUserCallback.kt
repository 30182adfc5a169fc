/*
 * Only logs the result of a logout request; neither outcome posts an event or changes cached
 * state.
 */
package com.base.managers

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import timber.log.Timber

class LogoutUserCallback : Callback<Void> {

	override fun onResponse(call: Call<Void>, response: Response<Void>) {
		Timber.d("Logout request: " + response.body())
	}

	override fun onFailure(call: Call<Void>, t: Throwable) {
		Timber.e(t, "Fail to logout: " + t.message)
	}
}
