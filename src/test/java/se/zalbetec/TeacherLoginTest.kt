/*
 * Drives the two teacher login forms, LoginZalbetecActivity and MainActivity, through the same
 * helpers. type fills both fields, submit presses the login button, and toast waits for the
 * failure message. A good login starts ShelvesActivity and fills Cache's userData. A failure shows
 * a toast and starts no screen.
 */
package se.zalbetec

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.EditText
import com.base.models.Cache
import com.base.views.activities.MainActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.zalbetec.login.LoginZalbetecActivity

/** Job 3: the teacher login form, and the base module's MainActivity form. */
class TeacherLoginTest : AppTest() {
    private fun Activity.type(user: String, password: String) {
        findViewById<EditText>(R.id.text_input_username).setText(user)
        findViewById<EditText>(R.id.text_input_password).setText(password)
    }

    private fun Activity.submit() = findViewById<View>(R.id.login_button).performClick()

    /** Waits for the toast the failed login shows. */
    private fun toast(): String {
        waitFor("a toast") { ShadowToast.getTextOfLatestToast() != null }
        // Resetting the shadow's toasts makes the next call wait for a new toast instead of
        // returning this one again.
        return ShadowToast.getTextOfLatestToast().toString().also { ShadowToast.reset() }
    }

    @Test
    fun teacherLogsInToShelves() {
        val login = start(LoginZalbetecActivity::class.java)
        val button = login.findViewById<View>(R.id.login_button)
        // The button stays unclickable until both fields have text, as the next steps show.
        assertFalse(button.isClickable)
        login.type("larare@ekskolan.example", "")
        assertFalse(button.isClickable)
        login.type("larare@ekskolan.example", "bok123")
        assertTrue(button.isClickable)

        login.submit()
        assertEquals(ShelvesActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("larare@ekskolan.example", Cache.sharedInstance().userData!!.userName)
    }

    @Test
    fun wrongPasswordOrNoConnectionShowsItsMessage() {
        val login = start(LoginZalbetecActivity::class.java)
        login.type("larare@ekskolan.example", "fel")
        login.submit()
        assertEquals(login.getString(R.string.login_error_message), toast())
        assertNull(Cache.sharedInstance().userData)
        // The button is active again after the failure, for another try.
        assertTrue(login.findViewById<View>(R.id.login_button).isClickable)

        val connectivity = login.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the same correct password now fails with the connection message.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        login.type("larare@ekskolan.example", "bok123")
        login.submit()
        assertEquals(login.getString(R.string.login_no_connection_message), toast())
        // The queue is empty, so neither failure started a screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun mainActivityFormLogsInTheSameWay() {
        val main = start(MainActivity::class.java)
        main.type("larare@ekskolan.example", "fel")
        main.submit()
        assertEquals(main.getString(R.string.login_error_message), toast())

        // This form accepts the short user name without the address.
        main.type("larare", "bok123")
        main.submit()
        assertEquals(ShelvesActivity::class.java.name, startedScreen().component!!.className)

        // Back on the form while logged in, it goes straight on to the shelves.
        start(MainActivity::class.java)
        assertEquals(ShelvesActivity::class.java.name, startedScreen().component!!.className)
    }
}
