/*
 * Posts a reset-password event with the HTTP success flag and status message. A transport failure
 * posts a failed event with the exception message, or empty text.
 */
package com.base.managers

import com.base.resetpassword.ResetPasswordEvent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ResetPasswordCallback : Callback<Void> {

    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        FetchManager.bus.post(ResetPasswordEvent(response.isSuccessful, false, response.message()))
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        FetchManager.bus.post(ResetPasswordEvent(false, false, t.message ?: ""))
    }
}
