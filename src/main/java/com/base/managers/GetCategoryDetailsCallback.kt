/*
 * Posts one category's details with two flags, one for the HTTP success status and one for whether
 * a body arrived; network failures clear both and send no category.
 */
package com.base.managers

import com.base.events.CategoryDetailsEvent
import com.base.models.Category

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetCategoryDetailsCallback : Callback<Category> {

    override fun onFailure(call: Call<Category>, t: Throwable) {
        FetchManager.bus.post(CategoryDetailsEvent(false, false, null))
    }

    override fun onResponse(call: Call<Category>, response: Response<Category>) {
        val isValid = response.body() != null
        FetchManager.bus.post(CategoryDetailsEvent(response.isSuccessful, isValid, response.body()))
    }
}
