/*
 * Checks the profile screens against the test service: listing, adding, editing, deleting and
 * choosing profiles, profiles changed by another client, and input that must not be sent. Lists
 * are read through names and forms are filled and saved through fill. pickerNames opens a fresh
 * picker, so each check sees what the service now returns.
 */
package se.zalbetec

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.base.R
import com.base.managers.Manager
import com.base.models.Cache
import com.base.profiles.AddNewProfileActivity
import com.base.profiles.EditProfileActivity
import com.base.profiles.EditProfilesActivity
import com.base.profiles.ProfilesActivity
import com.base.views.activities.MainActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** Job 14: profiles, behind ENABLE_PROFILES, so the run starts ProfilesActivity itself. */
class ProfilesJobTest : AppTest() {
    /**
     * Reads the shown name of each row of the profiles list, top to bottom; an empty list gives an
     * empty result.
     */
    private fun names(a: Activity): List<String> {
        val list = a.findViewById<LinearLayout>(R.id.profiles_list)
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.student_name).text.toString() }
    }

    private fun fill(form: Activity, name: String, age: String) {
        form.findViewById<EditText>(R.id.text_input_name_profile).setText(name)
        form.findViewById<EditText>(R.id.input_field_age).setText(age)
        form.findViewById<TextView>(R.id.save_button).performClick()
        idle()
    }

    /** The profile list as a freshly opened picker shows it. */
    private fun pickerNames(): List<String> {
        val picker = start(ProfilesActivity::class.java, ProfilesActivity.newInstance(RuntimeEnvironment.getApplication(), false))
        waitFor("the profiles") { picker.findViewById<LinearLayout>(R.id.profiles_list).childCount > 0 }
        // The picker is stopped as finished once read, so each call works on a picker of its own.
        return names(picker).also { stop(picker, finished = true) }
    }

    @Test
    fun profilesListAddEditDeleteAndChoose() {
        loginTeacher()
        assertEquals(listOf("Ada", "Bo"), pickerNames())

        val edit = start(EditProfilesActivity::class.java)
        waitFor("the profiles to edit") { names(edit).size == 2 }
        edit.findViewById<View>(R.id.add_new_button).performClick()
        val add = startNext() as AddNewProfileActivity
        fill(add, "cleo", "7")
        waitFor("the new profile") { add.isFinishing }
        // The form was saved with "cleo" and the list shows "Cleo": listed names come back with a
        // capital first letter, while the edit form below shows the stored lowercase name.
        assertEquals(listOf("Ada", "Bo", "Cleo"), pickerNames())

        // Row 0 is the first profile; its edit form must open prefilled with the stored name.
        edit.findViewById<LinearLayout>(R.id.profiles_list).getChildAt(0).performClick()
        val form = startNext() as EditProfileActivity
        assertEquals("ada", form.findViewById<EditText>(R.id.text_input_name_profile).text.toString())
        fill(form, "alma", "11")
        waitFor("the edit") { form.isFinishing }
        assertEquals(listOf("Alma", "Bo", "Cleo"), pickerNames())

        // Removing row 1 deletes the second profile; the edit list must then refresh to the
        // remaining two.
        edit.findViewById<LinearLayout>(R.id.profiles_list).getChildAt(1).findViewById<View>(R.id.remove_button).performClick()
        waitFor("the deletion") { names(edit) == listOf("Alma", "Cleo") }

        val picker = start(ProfilesActivity::class.java)
        waitFor("the profiles") { names(picker).size == 2 }
        picker.findViewById<LinearLayout>(R.id.profiles_list).getChildAt(0).performClick()
        waitFor("the choice") { picker.isFinishing }
        // Choosing a profile sets the user data's name and profile id to that profile's.
        assertEquals("alma", Cache.sharedInstance().userData!!.userName)
        assertEquals("profile-1", Cache.sharedInstance().userData!!.profileId)
        // MainActivity sends the logged-in user on to the shelves.
        assertTrue(startNext() is MainActivity)
        assertTrue(startNext() is ShelvesActivity)
    }

    /** Changes the teacher's profiles as another client of the service would. */
    private fun elsewhere(method: String, path: String, json: String? = null) {
        // Uses the logged-in teacher's token as sessionId, so the service changes that teacher's
        // profiles.
        val token = Cache.sharedInstance().userData!!.userToken
        (URL("${server.baseUrl}$path?sessionId=$token").openConnection() as HttpURLConnection).run {
            requestMethod = method
            if (json != null) { doOutput = true; outputStream.use { it.write(json.toByteArray()) } }
            // Any non-2xx answer fails the test; reading responseCode is also what sends the
            // request.
            assertTrue(responseCode in 200..299)
        }
    }

    @Test
    fun profilesChangedElsewhereAreListedAndAGoneOneIsNotChosen() {
        loginTeacher()
        try {
            elsewhere("POST", "profiles", """{"name":"","year":2015}""")
            elsewhere("POST", "profiles", """{"year":2016}""")
            // A profile posted with an empty name and one posted with no name both show as empty
            // names after the two starting ones.
            assertEquals(listOf("Ada", "Bo", "", ""), pickerNames())

            val picker = start(ProfilesActivity::class.java)
            waitFor("the profiles") { names(picker).size == 4 }
            // profile-1 is removed on the service while the picker still lists it, so the tap on
            // row 0 chooses a profile that is gone.
            elsewhere("DELETE", "profiles/profile-1")
            picker.findViewById<LinearLayout>(R.id.profiles_list).getChildAt(0).performClick()
            waitFor("the failed choice") { ShadowToast.getTextOfLatestToast() != null }
            assertEquals(picker.getString(R.string.unknown_error), ShadowToast.getTextOfLatestToast())
            // The failed choice shows unknown_error and leaves the picker open.
            assertFalse(picker.isFinishing)
        } finally {
            // The other tests expect the data file's two profiles.
            startServer()
        }
    }

    @Test
    fun aStudentIsConnectedToAProfile() {
        loginTeacher()
        // The student goes in the body, which Retrofit allows only on a method that has one.
        Manager.sharedInstance().connectStudentProfile("profile-1", "student-1")
    }

    @Test
    fun invalidAgeOrUnchangedProfileIsNotSent() {
        loginTeacher()
        val before = pickerNames()
        val add = start(AddNewProfileActivity::class.java)
        // An age of 100 is refused before anything is sent: a toast appears, the save button is
        // disabled and the form stays open.
        fill(add, "dan", "100")
        assertEquals(add.getString(R.string.profiles_not_valid_age), ShadowToast.getTextOfLatestToast())
        assertFalse(add.findViewById<TextView>(R.id.save_button).isEnabled)
        assertFalse(add.isFinishing)

        val edit = start(EditProfilesActivity::class.java)
        waitFor("the profiles to edit") { names(edit) == before }
        edit.findViewById<LinearLayout>(R.id.profiles_list).getChildAt(1).performClick()
        val form = startNext()
        // Clears the earlier age toast, so the next assertion sees only the one this save brings.
        ShadowToast.reset()
        // Saving the profile as it is sends nothing.
        form.findViewById<TextView>(R.id.save_button).performClick()
        assertEquals(add.getString(R.string.profiles_not_valid_age), ShadowToast.getTextOfLatestToast())
        // Gives any request time to go out and be handled before the test checks that the form
        // stays open and the list is unchanged.
        Thread.sleep(300)
        idle()
        assertFalse(form.isFinishing)
        assertEquals(before, pickerNames())
    }
}
