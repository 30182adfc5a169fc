/*
 * Shows the list of profiles and lets the user pick one, add one or open the editor. Profile data
 * arrives asynchronously: loadInitialData asks the shared manager for profiles, and the result
 * comes back as a GetProfilesEvent on the Otto bus, which this activity only receives between
 * onResume and onPause. A successful result is stored in profiles and drawn by updateView, which
 * shows either the empty-state message with the add button or one row per profile built through
 * ProfilesAdapter. A successful ChooseProfileEvent opens MainActivity and finishes this screen,
 * while licence and login failures are passed to LicenceViewModel.
 */
package com.base.profiles

import android.app.usage.UsageEvents
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.base.R
import com.base.licence.LicenceViewModel
import com.base.managers.Manager
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.base.views.activities.MainActivity
import com.squareup.otto.Subscribe

class ProfilesActivity: BaseActivity() {

    /**
     * Read from the launching intent in onCreate; when false the back icon is hidden and has no
     * click handler.
     */
    private var showBackIcon: Boolean = false
    /**
     * Latest list from a successful GetProfilesEvent; null until then, and updateView treats null
     * the same as an empty list.
     */
    private var profiles: ArrayList<Profile>? = null
    private var adapter: ProfilesAdapter? = null
    private lateinit var licenceViewModel: LicenceViewModel

    companion object {
        private const val SHOW_BACK_ICON = "showBackIcon"
        /**
         * Builds the launch intent, storing the back-icon flag under the same key that onCreate
         * reads.
         */
        fun newInstance(context: Context, showBackIcon: Boolean): Intent {
            val intent = Intent(context, ProfilesActivity::class.java)
            intent.putExtra(SHOW_BACK_ICON, showBackIcon)

            return intent
        }
    }

    private var viewModel: ProfilesViewModel? = null

    /**
     * View functions
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profiles)

        viewModel = ProfilesViewModel()

        // Added as a lifecycle observer so it follows this activity's lifecycle; each change of
        // showNoLicenceAlertView shows the no-licence alert.
        licenceViewModel = ViewModelProviders.of(this).get(LicenceViewModel::class.java)
        lifecycle.addObserver(licenceViewModel)

        licenceViewModel.showNoLicenceAlertView.observe(this, object : Observer<UsageEvents.Event> {
            override fun onChanged(t: UsageEvents.Event?) {
                licenceViewModel.showNoLicenceAlert(this@ProfilesActivity)
            }
        })

        // A missing extra defaults to false, so the back icon stays hidden.
        showBackIcon = intent.getBooleanExtra(SHOW_BACK_ICON, false)

        initView()

        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

    }

    override fun onResume() {
        // Registered here and unregistered in onPause, so bus events are only handled while the
        // screen is in the foreground.
        Manager.sharedInstance().bus().register(this)
        super.onResume()

        val profilesList = findViewById<LinearLayout>(R.id.profiles_list)
        // showProfiles appends rows without clearing the container, so the old rows are removed
        // here to avoid duplicates when profiles are delivered again after resuming.
        profilesList.removeAllViews()

    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    override fun loadInitialData() {
        Manager.sharedInstance().getProfiles()
    }

    private fun initView() {

        if (showBackIcon) {
            findViewById<ImageView>(R.id.icon_back).setOnClickListener { onBackPressed() }
            findViewById<ImageView>(R.id.icon_back).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.icon_back).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.settings_icon).setOnClickListener {
            startActivity(Intent(this, EditProfilesActivity::class.java))
        }

        findViewById<Button>(R.id.add_profile_button).setOnClickListener {
            startActivity(Intent(this, AddNewProfileActivity::class.java))
        }
    }

    @Subscribe
    fun onGetProfilesEvent(event: GetProfilesEvent) {
        if (event.wasSuccessful) {
            profiles = event.profiles
            updateView()
        } else {
            // These messages, and Unauthorized below, are treated as licence or login problems and
            // trigger a licence fetch instead of an error toast; the comparison is exact, so any
            // other wording falls through to the toast.
            if (event.message.equals("user.license") || event.message.equals("You are not logged in.")) {
                licenceViewModel.getLicence()
            } else if (event.message.equals("Unauthorized")) {
                licenceViewModel.getLicence()
            } else {
                ZalbetecToast.showError(R.string.profiles_could_not_fetch)
            }
        }
    }

    @Subscribe
    fun onChooseProfileEvent(event: ChooseProfileEvent) {
        // A failed choice, e.g. of a profile deleted meanwhile, keeps the picker open.
        if (!event.wasSuccessful) {
            ZalbetecToast.showError()
            return
        }
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun updateView() {
        // An empty list is handled like a missing one: the empty-state message and the add button
        // take the place of the list.
        if (profiles == null || profiles!!.isEmpty()) {
            hideProfiles()
            showNoProfiles()
        } else {
            hideNoProfiles()
            showProfiles()
        }
    }

    private fun showNoProfiles() {
        findViewById<TextView>(R.id.no_profiles_message).visibility = View.VISIBLE

        val button = findViewById<Button>(R.id.add_profile_button)
        button.visibility = View.VISIBLE
        // hideNoProfiles hides and disables this same button, so it can only be used here while no
        // profiles exist.
        button.isEnabled = true
    }

    private fun hideNoProfiles() {
        findViewById<TextView>(R.id.no_profiles_message).visibility = View.GONE

        val button = findViewById<Button>(R.id.add_profile_button)
        button.visibility = View.GONE
        button.isEnabled = false
    }

    private fun showProfiles() {
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        scrollView.visibility = View.VISIBLE

        // The adapter only builds row views once: each row is created fresh with a null
        // convertView and added to the LinearLayout inside the scroll view.
        adapter = ProfilesAdapter(this, profiles, false)
        val adapter = adapter
        for (i in 0 until adapter!!.count) {
            val view = adapter.getView(i, null, findViewById<LinearLayout>(R.id.profiles_list))
            if (view != null) {
                findViewById<LinearLayout>(R.id.profiles_list).addView(view)
            }
        }
    }

    private fun hideProfiles() {
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        scrollView.visibility = View.GONE
    }
}
