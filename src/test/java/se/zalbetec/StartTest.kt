/*
 * Checks where the splash screen sends the user: the login page or the landing page when logged
 * out, depending on the student-login flag in the remote config, and the shelves while a stored
 * session lasts. Each route is read by starting the splash, letting 1500 ms pass and taking the
 * next started intent through startedScreen, which the other test classes of the package also use.
 * The system property firebase.remoteconfig names the properties file that
 * FirebaseRemoteConfig.fetch reads. It is JVM-wide, so each test clears it before routing.
 */
package se.zalbetec

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import com.base.models.Cache
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalbetec.login.LandingPageZalbetecActivity
import se.zalbetec.login.LoginZalbetecActivity
import java.io.File
import java.util.concurrent.TimeUnit

/** Waits for the next screen the app starts and gives its intent (without starting it). */
fun AppTest.startedScreen(): Intent {
    // Robolectric's nextStartedActivity hands out each started intent once, so every call takes
    // the next screen started after the one the previous call took.
    var next: Intent? = null
    waitFor("the next screen") {
        next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        next != null
    }
    // The intent comes from the check that ended the wait. The screen itself is never started
    // here, so a test that needs it calls start with this intent.
    return next!!
}

/** Job 1: the launcher routes by the stored session and the remote config's student-login flag. */
class StartTest : AppTest() {
    /**
     * The optional link becomes the splash's starting intent, and idleFor(1500) lets the splash's
     * delay pass before the route is read.
     */
    private fun routeFromSplash(link: Intent? = null): String {
        start(SplashZalbetecActivity::class.java, link)
        idleFor(1500)
        return startedScreen().component!!.className
    }

    @Test
    fun loggedOutUserGoesToLoginPageOrLandingPage() {
        System.clearProperty("firebase.remoteconfig")
        assertEquals(LoginZalbetecActivity::class.java.name, routeFromSplash())

        val config = File.createTempFile("remote", ".properties")
        config.writeText("android_feature_student_login=true\n")
        System.setProperty("firebase.remoteconfig", config.path)
        try {
            assertEquals(LandingPageZalbetecActivity::class.java.name, routeFromSplash())
        } finally {
            System.clearProperty("firebase.remoteconfig")
            config.delete()
        }
    }

    @Test
    fun splashLeftDuringTheDelayRoutesOnceBack() {
        System.clearProperty("firebase.remoteconfig")
        val splash = controllerOf(start(SplashZalbetecActivity::class.java))
        splash.pause().stop()
        idleFor(1500)
        splash.restart().resume()
        idleFor(1500)
        assertEquals(LoginZalbetecActivity::class.java.name, startedScreen().component!!.className)
    }

    @Test
    fun storedSessionGoesToShelvesUntilItsThirtyDaysEnd() {
        System.clearProperty("firebase.remoteconfig")
        loginTeacher()
        val prefs = SharedPreferenceUtil.sharedInstance(RuntimeEnvironment.getApplication())
        val key = SharedPreferenceUtil.SHARED_PREFERENCES_DATE_LAST_ONLINE
        val left = prefs.getPreference(key, 0L) - System.currentTimeMillis()
        // The stored value is a future end date. If login stored it as now plus 30 days, a little
        // under 30 days remain here, and the one-day range allows for the time spent since.
        assertTrue(left in TimeUnit.DAYS.toMillis(29)..TimeUnit.DAYS.toMillis(30))
        assertEquals(ShelvesActivity::class.java.name, routeFromSplash())

        // Once the date has passed, the session is dropped and the user starts logged out.
        prefs.setPreference(key, System.currentTimeMillis() - 1000, true)
        assertEquals(LoginZalbetecActivity::class.java.name, routeFromSplash())
        assertNull(Cache.sharedInstance().userData)
    }

    @Test
    fun bookLinkOpensTheBookPageAfterLogin() {
        System.clearProperty("firebase.remoteconfig")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://open.bookshelf.example/book/book-03"))
        assertEquals(LoginZalbetecActivity::class.java.name, routeFromSplash(link))

        val login = start(LoginZalbetecActivity::class.java)
        login.findViewById<EditText>(R.id.text_input_username).setText("larare@ekskolan.example")
        login.findViewById<EditText>(R.id.text_input_password).setText("bok123")
        login.findViewById<View>(R.id.login_button).performClick()
        val shelves = startedScreen()
        assertEquals(ShelvesActivity::class.java.name, shelves.component!!.className)

        // Shelves is started with the exact intent the login produced, not a new one, so whatever
        // the login passed on reaches it.
        start(ShelvesActivity::class.java, shelves)
        assertEquals(BookInfoActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("Sagan om ugglan", Cache.sharedInstance().bookToShow!!.title)
    }
}
