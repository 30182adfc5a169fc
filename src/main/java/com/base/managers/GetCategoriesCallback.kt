/*
 * Posts the category list as an event with separate flags for a success status and for a present
 * body, so a success without a body can be told apart.
 */
package com.base.managers

import com.base.events.CategoriesEvent
import com.base.models.Category

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetCategoriesCallback : Callback<ArrayList<Category>> {

    override fun onFailure(call: Call<ArrayList<Category>>, t: Throwable) {
        FetchManager.bus.post(CategoriesEvent(false, false, null))
    }

    override fun onResponse(call: Call<ArrayList<Category>>, response: Response<ArrayList<Category>>) {
        val isValid = response.body() != null
        FetchManager.bus.post(CategoriesEvent(response.isSuccessful, isValid, response.body()))
    }
}
