package se.zalbetec

import android.app.Activity
import android.content.Intent
import android.os.Looper
import bookservice.BookServiceServer
import com.base.managers.Manager
import com.base.models.Cache
import com.squareup.picasso.PicassoProvider
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Base of the job tests: the book service's stand-in runs in-process and the app points at it;
 * the activities a test starts are destroyed after it, and the app's singletons that outlive an
 * Application are dropped so that the next test's Application makes them anew.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        /** Where the app keeps downloaded books (AppUtil.rootDirectory*). */
        val appFiles = File("/storage/emulated/0/Android/data/se.zalbetec")
        lateinit var server: BookServiceServer

        @JvmStatic
        @BeforeClass
        fun startServer() {
            // The app reads the service's addresses once, when its first Application is created:
            // later test classes get a server with fresh state on the same port.
            if (::server.isInitialized) {
                val port = server.port
                server.stop()
                server = BookServiceServer(port).start()
            } else {
                server = BookServiceServer().start()
                server.setSystemProperties()
                appFiles.deleteRecursively()
            }
        }

        private val singletons = listOf(
            "com.base.managers.FetchManager" to "busInstance",
            "com.base.utilities.SharedPreferenceUtil" to "sharedInstance",
            "com.base.managers.TrackingManager" to "instance",
            "com.base.helpers.SnappyDBHelper" to "sharedInstance",
            "com.squareup.picasso.Picasso" to "singleton"
        )
    }

    private val controllers = ArrayList<ActivityController<*>>()

    /** What a service answer's handling threw on the main thread: on a device the app ends there. */
    private var crash: Throwable? = null

    @Before
    fun startProviders() {
        // Robolectric does not start the manifest's providers: Picasso's gives Picasso its context.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "se.zalbetec.com.squareup.picasso")
        // Answers reach the main thread through RxJava, which hands what they throw to this.
        RxJavaPlugins.setErrorHandler { crash = crash ?: it }
    }

    @After
    fun tearDown() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        RxJavaPlugins.reset()
        server.answer = null
        idle()
        for ((cls, field) in singletons) {
            Class.forName(cls).getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        appFiles.deleteRecursively()
    }

    /** Starts [cls] (resumed and visible), as the system does for [intent]. */
    fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T {
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(controller)
        idle()
        return controller.get()
    }

    /** The controller of an activity that [start] or [startNext] started, to take it through its lifecycle. */
    fun controllerOf(activity: Activity): ActivityController<*> = controllers.first { it.get() === activity }

    /**
     * Takes [activity] (started by [start]) to stopped, as the system does once another screen
     * covers it, or on to destroyed once it has [finished]; the test's end leaves it alone then.
     */
    fun stop(activity: Activity, finished: Boolean = false) {
        val controller = controllerOf(activity)
        controller.pause().stop()
        if (finished) controller.destroy()
        controllers.remove(controller)
        idle()
    }

    /** Starts the screen that the app asked for last. */
    fun startNext(): Activity {
        val intent = shadowOf(RuntimeEnvironment.getApplication())
            .nextStartedActivity ?: throw AssertionError("no screen was started")
        return start(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle().also { rethrow() }

    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)).also { rethrow() }

    private fun rethrow() = crash?.let { crash = null; throw AssertionError("the app crashed", it) }

    /** Runs the main looper until [done] holds (answers of the service arrive on other threads). */
    fun waitFor(what: String = "the app", timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        idle()
        while (!done()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
            idle()
        }
    }

    /** Answers the next call of [path] with [status] and no body, as a failing service does. */
    fun failNext(path: String, status: Int = 500) {
        server.answer = { p, _ -> if (p == path) { server.answer = null; status to "" } else null }
    }

    /** Logs the data file's teacher in through the app's own login call. */
    fun loginTeacher() {
        Manager.sharedInstance().loginUser("larare@ekskolan.example", "bok123")
        waitFor("login") { Cache.sharedInstance().userData?.userToken != null }
    }
}
