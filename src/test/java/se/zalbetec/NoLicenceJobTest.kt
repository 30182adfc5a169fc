/*
 * Checks the no-licence alert that a rejected session brings up: endSessionOnService replaces the
 * stored token and scopes, a screen is started, and waitForAlert waits for the alert. The alert's
 * wording depends on whether the user's scopes hold TEACHER, and its OK button logs the user out.
 */
package se.zalbetec

import android.app.AlertDialog
import android.content.DialogInterface
import com.base.R
import com.base.managers.Manager
import com.base.models.Cache
import com.base.profiles.ProfilesActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** Job 15: a 401 makes the app ask /license; the no-licence alert logs the user out. */
class NoLicenceJobTest : AppTest() {
    /** Logs the teacher in, then lets the service forget the session, as when it ends it. */
    private fun endSessionOnService(scopes: List<String>) {
        loginTeacher()
        Cache.sharedInstance().saveUserData(Cache.sharedInstance().userData!!.copy(userToken = "ended-session", scopes = scopes))
        Manager.sharedInstance().setDateWhenUserWasLastOnline()
    }

    private fun waitForAlert(): AlertDialog {
        // Polls until Robolectric records an alert dialog, then returns the latest one.
        waitFor("the no-licence alert") { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun message(dialog: AlertDialog) = org.robolectric.Shadows.shadowOf(dialog).message.toString()

    @Test
    fun unauthorizedStartShelvesShowTheAlertAndOkLogsOut() {
        endSessionOnService(listOf("TEACHER"))
        start(ShelvesActivity::class.java)
        val alert = waitForAlert()
        val app = RuntimeEnvironment.getApplication()
        // With TEACHER among the scopes, the teacher wording is expected.
        assertEquals(app.getString(R.string.no_license_error_message_teacher), message(alert))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // After OK, the user data is cleared and the next screen started is the splash activity.
        assertNull(Cache.sharedInstance().userData)
        assertTrue(startNext() is SplashZalbetecActivity)
    }

    @Test
    fun unauthorizedProfilesShowTheAlertWithAccountWordingWithoutTeacherScope() {
        endSessionOnService(listOf("APP", "USER"))
        start(ProfilesActivity::class.java)
        val alert = waitForAlert()
        // Without TEACHER in the scopes, the general wording is shown.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_license_error_message), message(alert))
    }
}
