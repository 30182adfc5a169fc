/*
 * Wraps one private SharedPreferences file, named after the app's package, behind a lazily created
 * singleton with typed getPreference and setPreference overloads for String, Int, Float, Boolean
 * and Long. Each setter opens an editor and writes one value, then commits synchronously or
 * applies in the background depending on immediate. The file name and key constants are built from
 * the application's package name when the companion is first used, so the application instance
 * must exist by then.
 */
package com.base.utilities

import android.content.Context
import android.content.SharedPreferences
import com.base.ZalbetecApplication

class SharedPreferenceUtil private constructor(context: Context) {

    private val appSharedPreferences: SharedPreferences


    init {
        appSharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }


    /**
     * Reading a key that was stored under another type throws ClassCastException, as
     * SharedPreferences typed getters do.
     */
    fun getPreference(name: String, defaultValue: String): String? {
        return appSharedPreferences.getString(name, defaultValue)
    }

    /**
     * immediate must not be null, or !! throws before anything is written. When it is true the
     * call blocks on commit and discards its success flag; when false it returns at once via
     * apply.
     */
    fun setPreference(name: String, value: String, immediate: Boolean?) {
        val editor = appSharedPreferences.edit()
        editor.putString(name, value)
        if (immediate!!) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun clearPreference(name: String, immediate: Boolean) {
        // This stores an empty string rather than removing the key, so a later getPreference
        // returns "" and not the caller's default.
        setPreference(name, "", immediate)
    }

    fun clearAllPreferences(immediate: Boolean) {
        val editor = appSharedPreferences.edit()
        editor.clear()
        if (immediate) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun getPreference(name: String, defaultValue: Int): Int {
        return appSharedPreferences.getInt(name, defaultValue)
    }

    fun setPreference(key: String, value: Int, immediate: Boolean?) {
        val editor = appSharedPreferences.edit()
        editor.putInt(key, value)
        if (immediate!!) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun getPreference(name: String, defaultValue: Float): Float {
        return appSharedPreferences.getFloat(name, defaultValue)
    }

    fun setPreference(key: String, value: Float, immediate: Boolean?) {
        val editor = appSharedPreferences.edit()
        editor.putFloat(key, value)
        if (immediate!!) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    /**
     * defaultValue must be non-null, and the result is never null despite the nullable return
     * type.
     */
    fun getPreference(key: String, defaultValue: Boolean?): Boolean? {
        return appSharedPreferences.getBoolean(key, defaultValue!!)
    }

    fun setPreference(key: String, value: Boolean?, immediate: Boolean?) {
        val editor = appSharedPreferences.edit()
        editor.putBoolean(key, value!!)
        if (immediate!!) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    fun getPreference(key: String, defaultValue: Long): Long {
        return appSharedPreferences.getLong(key, defaultValue)
    }

    fun setPreference(key: String, value: Long, immediate: Boolean?) {
        val editor = appSharedPreferences.edit()
        editor.putLong(key, value)
        if (immediate!!) {
            editor.commit()
        } else {
            editor.apply()
        }
    }

    companion object {

        private var sharedInstance: SharedPreferenceUtil? = null

        val packageName = ZalbetecApplication.sharedInstance().applicationContext.packageName

        val SHARED_PREFERENCES_NAME = packageName + ".shared.preferences"
        val SHARED_PREFERENCES_SOUND_PAGE_FLIP_STATE = packageName + ".shared.preferences.sound.and.page.flip"
        val SHARED_PREFERENCES_DATE_LAST_ONLINE = packageName + ".shared.preferences.date.last.online"
        val SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE = packageName + ".shared.preferences.last.used.classroom.code"
        val SHARED_PREFERENCES_READING_SESSION_ID = packageName + ".shared.preferences.reading.session.id"
        val SHARED_PREFERENCES_READING_BOOK_ID = packageName + ".shared.preferences.reading.book.id"
        val SHARED_PREFERENCES_READING_SPEED = packageName + ".shared.preferences.reading.speed"

        fun sharedInstance(context: Context): SharedPreferenceUtil {
            // The first caller's context fixes the file for the life of the process; later context
            // arguments are ignored.
            if (sharedInstance == null) {
                sharedInstance = SharedPreferenceUtil(context)
            }
            return sharedInstance as SharedPreferenceUtil
        }
    }
}
