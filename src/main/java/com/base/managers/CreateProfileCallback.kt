/*
 * Reports the outcome of creating a profile on the fetch bus, with the new id when one came back.
 */
package com.base.managers

import com.base.profiles.CreatedProfileEvent
import com.base.profiles.ProfileResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreateProfileCallback : Callback<ProfileResponse> {

    override fun onFailure(call: Call<ProfileResponse>, t: Throwable) {
        FetchManager.bus.post(CreatedProfileEvent(false, null, t.message))
    }

    override fun onResponse(call: Call<ProfileResponse>, response: Response<ProfileResponse>) {

        val profileResponse = response.body()
        // The id is null whenever the reply has no body, as on an error status.
        FetchManager.bus.post(CreatedProfileEvent(response.isSuccessful, profileResponse?.profileId, ""))

    }


}
