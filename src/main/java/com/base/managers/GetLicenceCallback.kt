/*
 * Reports a fetched licence with success and body flags; on a network failure the event carries
 * the failure's message as text, and the licence slot is null.
 */
package com.base.managers

import com.base.licence.Licence
import com.base.licence.LicenceEvent

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetLicenceCallback : Callback<Licence> {

    override fun onFailure(call: Call<Licence>, t: Throwable) {
        FetchManager.bus.post(LicenceEvent(false, false, t.message.toString(),null))
    }

    override fun onResponse(call: Call<Licence>, response: Response<Licence>) {
        val isValid = response.body() != null

        FetchManager.bus.post(LicenceEvent(response.isSuccessful, isValid, "",response.body()))
    }
}
