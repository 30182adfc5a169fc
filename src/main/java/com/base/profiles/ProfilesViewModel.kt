/*
 * Converts ages from the profile forms into birth years by subtracting them from the current year,
 * and forwards create, edit and choose calls to the shared manager. It also checks ages, turns a
 * stored birth year back into an age, and tells whether form values differ from a saved profile.
 */
package com.base.profiles

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.base.BuildConfig
import com.base.managers.Manager
import org.joda.time.DateTime

class ProfilesViewModel: ViewModel() {

    fun closeKeyboard(activity: AppCompatActivity) {

        val inputMethodManager: InputMethodManager?
        if (activity.currentFocus != null) {
            inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
        }
    }

    /**
     * Profiles functions
     */

    fun createProfile(name: String, age: Int) {

        val now = DateTime.now()
        // Only whole years are used, so age 30 always becomes the current year minus 30, whatever
        // the birthday.
        val year = now.year - age

        Manager.sharedInstance().createProfile(name, year)
    }

    fun editProfile(profileId: String, name: String, age: Int) {

        val now = DateTime.now()
        val year = now.year - age

        Manager.sharedInstance().editProfile(profileId, name, year)
    }

    fun chooseProfile(profile: Profile) {
        Manager.sharedInstance().chooseProfile(profile)
    }

    fun isValidAge(age: Int): Boolean {
        // Accepts 0 to 99 inclusive; -1 and 100 are rejected.
        when {
            age < 0 -> return false
            age > 99 -> return false
        }
        return true
    }

    fun isProfilesEnabled(): Boolean {
        return BuildConfig.ENABLE_PROFILES
    }

    fun getAgeFromBirthYear(birthYear: YearOfBirth?): Int {
        val now = DateTime.now()
        // A missing YearOfBirth or a null value returns 0 early instead of computing an age.
        return now.year - (birthYear?.value ?: return 0)
    }

    fun hasBeenEdited(profile: Profile, name: String, age: Int): Boolean {

        val now = DateTime.now()
        val year = now.year - age

        // A profile with no stored year always counts as edited, since the derived year is never
        // null.
        if (profile.name != name || profile.yearOfBirth?.value != year) {
            return true
        }
        return false
    }
}
