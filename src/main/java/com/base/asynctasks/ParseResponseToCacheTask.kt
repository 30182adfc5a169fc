/*
 * Serializes the shelf list given at construction to JSON in the background, ignoring the execute
 * arguments.
 */
package com.base.asynctasks

import android.os.AsyncTask

import com.base.models.bookshelf.Shelf
import com.google.gson.Gson

import java.util.ArrayList

internal class ParseResponseToCacheTask(private val mShelves: ArrayList<Shelf>) : AsyncTask<String, Void, String>() {

    override fun doInBackground(vararg params: String): String {
        return Gson().toJson(mShelves)
    }

}
