package se.zalbetec

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command: Robolectric hosts the app. It creates the application from the
 * manifest, launches the launcher activity, lets the splash delay pass and prints the screen that
 * opened. Run by name only (`-Dtest=StartApp`); it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup()
        println("Started ${launch.component!!.className}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        // The remote config answers asynchronously: give it a few rounds of the main looper.
        var next = shadowOf(app).nextStartedActivity
        for (i in 0 until 50) {
            if (next != null) break
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
            next = shadowOf(app).nextStartedActivity
        }
        println("Screen opened: ${next?.component?.className}")
        splash.pause().stop().destroy()
    }
}
