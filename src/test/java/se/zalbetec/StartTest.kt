package se.zalbetec

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.zalbetec.login.LandingPageZalbetecActivity
import se.zalbetec.login.LoginZalbetecActivity
import java.io.File

/** Job 1: the launcher routes a logged-out user by the remote config's student-login flag. */
class StartTest : AppTest() {
    private fun routeFromSplash(): String {
        start(SplashZalbetecActivity::class.java)
        idleFor(1500)
        var next: Intent? = null
        waitFor("the splash's routing") {
            next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            next != null
        }
        return next!!.component!!.className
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
}
