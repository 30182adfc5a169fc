/*
 * Keeps a Context set by init so strings and orientation can be read anywhere, giving null or -1
 * before init.
 */
package com.base

import android.content.Context

object ResourcesHelper {
    var context: Context? = null

    fun init(context: Context) {
        this.context = context
    }

    fun getString(resId: Int): String? = context?.getString(resId)

    fun getOrientation(): Int =
        context?.resources?.configuration?.orientation
            ?: -1

}
