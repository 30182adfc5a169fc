/*
 * Rebuilds a list of shelves from a stored JSON string on a background thread, returning null when
 * the string is JSON null or cannot be parsed.
 */
package com.base.asynctasks

import android.os.AsyncTask
import android.util.Log

import com.base.models.bookshelf.Shelf
import com.google.gson.Gson
import com.google.gson.JsonParseException

import java.util.ArrayList
import java.util.Arrays

internal class ParseResponseFromCacheTask : AsyncTask<String, Void, Any>() {

    override fun doInBackground(vararg params: String): Any? {
        try {
            val responseBodyAsString = params[0]
            // Gson yields null for empty or JSON-null input, which is passed back as null rather
            // than as an empty list.
            val shelves: Array<Shelf>? = Gson().fromJson(responseBodyAsString, Array<Shelf>::class.java)
            return if (shelves != null) ArrayList<Any>(
                    Arrays.asList(*shelves)) else null

        } catch (e: ClassCastException) {
            Log.e(ParseResponseFromCacheTask::class.java.simpleName, e.message, e)
        } catch (e: JsonParseException) {
            // A malformed or cut-off stored string counts as no cache.
            Log.e(ParseResponseFromCacheTask::class.java.simpleName, e.message, e)
        }

        // Reached only after a caught exception, so callers see null both for no data and for bad
        // data.
        return null
    }

}
