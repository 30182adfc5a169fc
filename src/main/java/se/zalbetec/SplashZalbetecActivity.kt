/*
 * Shows a full-screen splash, then picks the next screen. Any book id in a VIEW link, from
 * onCreate or onNewIntent, is stored in the shared Cache first. The routing Runnable is posted
 * with a 1.5 s delay in onResume and removed in onPause, and the activity is on the bus over that
 * same window. A logged-in user goes to the profile chooser or the shelves. A logged-out user goes
 * to the landing page or the login page once a StudentLoginEnabledEvent arrives. Every open method
 * calls finish(), so Back never returns to the splash.
 */
package se.zalbetec

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.base.events.StudentLoginEnabledEvent
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.models.Cache
import com.base.profiles.ProfilesActivity
import com.base.profiles.ProfilesViewModel
import com.base.views.activities.ShelvesActivity
import com.squareup.otto.Subscribe

import se.zalbetec.login.LandingPageZalbetecActivity
import se.zalbetec.login.LoginZalbetecActivity

class SplashZalbetecActivity : AppCompatActivity() {
    private lateinit var viewModel : LoginViewModel
    private lateinit var profilesViewModel : ProfilesViewModel
    /**
     * The delay counts from each onResume, so a pause and resume restarts the full 1500 ms rather
     * than continuing the remaining time.
     */
    private val SPLASH_SCREEN_DURATION_MILLIS : Long = 1500
    private val handler = Handler()
    private lateinit var routing : Runnable

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_zalbetec)

        // Runs before any routing can be posted, so cache.bookIdToOpen is already set when the
        // next screen starts.
        handleIntent(intent)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        viewModel = LoginViewModel()
        profilesViewModel = ProfilesViewModel()

        // For a logged-out user the next screen is only chosen when StudentLoginEnabledEvent
        // arrives on the bus, so the delay runs only while resumed (see onResume and onPause).
        routing = Runnable {
            if (Manager.sharedInstance().isUserLoggedIn()) {
                // The chooser needs both the manager flag and profiles being enabled; if either is
                // false the shelves open directly.
                if (Manager.sharedInstance().shouldChooseProfile && profilesViewModel.isProfilesEnabled()) {
                    openProfilesView()
                } else {
                    openMainView()
                }
            } else {
                // Nothing opens here; the screen is chosen later in onStudentLoginEnabledEvent.
                viewModel.checkStudentLoginEnabled()
            }
        }
    }

    override fun onNewIntent(intent : Intent) {
        super.onNewIntent(intent)
        // A link delivered to the running activity overwrites the stored book id in the same way.
        handleIntent(intent)
    }

    override fun onResume() {
        // Registered only while resumed, so a StudentLoginEnabledEvent posted while paused is not
        // delivered here: the routing is stopped at pause and starts again here.
        Manager.sharedInstance().bus().register(this)
        handler.postDelayed(routing, SPLASH_SCREEN_DURATION_MILLIS)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(routing)
        Manager.sharedInstance().bus().unregister(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null clears every pending callback and message on this handler, not just
        // routing.
        handler.removeCallbacksAndMessages(null)
    }

    private fun handleIntent(intent : Intent) {
        val intentAction = intent.action
        val data = intent.data

        if (Intent.ACTION_VIEW != intentAction) {
            return
        }

        // The book id is taken from the second path segment of the link
        val pathSegments = data?.pathSegments
        // Example: a path of /book/123 gives segments ["book", "123"] and bookId "123"; a path
        // with fewer than two segments leaves the cache unchanged.
        if (pathSegments == null || pathSegments.size < 2) {
            return
        }

        val bookId : String = pathSegments[1]
        val cache = Cache.sharedInstance()
        // The id goes into the Cache singleton, not into the intent of the next screen.
        cache.bookIdToOpen = bookId
    }

    @Subscribe
    fun onStudentLoginEnabledEvent(event : StudentLoginEnabledEvent) {
        // True opens the landing page and false opens the login page; either way this activity
        // finishes.
        handleLoggedOut(event.isStudentLoginEnabled)
    }

    private fun handleLoggedOut(isStudentLoginEnabled : Boolean) {
        if (isStudentLoginEnabled) {
            openLandingPage()
        } else {
            openLoginPage()
        }
    }

    private fun openLandingPage() {
        val intent = Intent(this, LandingPageZalbetecActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openLoginPage() {
        val intent = Intent(this, LoginZalbetecActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun openMainView() {
        startActivity(ShelvesActivity.newInstance(this))
        finish()
    }

    private fun openProfilesView() {
        startActivity(
            ProfilesActivity.newInstance(
                applicationContext,
                false
            )
        )
        finish()
    }
}
