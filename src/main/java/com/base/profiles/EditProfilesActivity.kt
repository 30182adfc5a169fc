/*
 * Shows the user's profiles as rows built by ProfilesAdapter, with a message when there are none.
 * Profiles are requested through Manager.getProfiles, and the list arrives as a GetProfilesEvent
 * on the Otto bus. After a successful DeleteProfileEvent the list is requested again, so the
 * screen redraws once the fresh list arrives. Bus events are only received between onResume and
 * onPause.
 */
package com.base.profiles

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.base.R
import com.base.managers.Manager
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_edit_profiles.*

class EditProfilesActivity : BaseActivity() {

    // Stays null until the first successful GetProfilesEvent; null and empty both show the
    // no-profiles message.
    private var profiles: ArrayList<Profile>? = null
    private var adapter: ProfilesAdapter? = null
    private lateinit var viewModel: ProfilesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profiles)
        viewModel = ProfilesViewModel()

        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    override fun loadInitialData() {
        Manager.sharedInstance().getProfiles()
    }

    private fun initView() {
        icon_back.setOnClickListener {
            onBackPressed()
        }

        add_new_button.setOnClickListener {
            startActivity(Intent(this, AddNewProfileActivity::class.java))
        }
    }

    @Subscribe
    fun onGetProfilesEvent(event: GetProfilesEvent) {
        if (event.wasSuccessful) {
            profiles = event.profiles
            updateView()
        } else {
            ZalbetecToast.showError(R.string.profiles_could_not_fetch)
        }
    }

    @Subscribe
    fun onDeleteProfileEvent(event: DeleteProfileEvent) {
        if (!event.wasSuccessful) {
            ZalbetecToast.showError(R.string.profiles_could_not_edit)
        } else {
            // Requests the list again after a delete, so the view refreshes through
            // onGetProfilesEvent.
            Manager.sharedInstance().getProfiles()
        }
    }

    private fun updateView() {
        // Exactly one of the scroll view and the empty message is visible after each update.
        if (profiles.isNullOrEmpty()) {
            hideProfiles()
            showNoProfiles()
        } else {
            hideNoProfiles()
            showProfiles()
        }
    }

    private fun showNoProfiles() {
        no_profiles_message.visibility = View.VISIBLE
    }

    private fun hideNoProfiles() {
        no_profiles_message.visibility = View.GONE
    }

    private fun showProfiles() {
        scrollView.visibility = View.VISIBLE
        // Clears earlier rows so repeated refreshes don't stack duplicate entries.
        profiles_list.removeAllViews()
        adapter = ProfilesAdapter(this, profiles, true)
        adapter?.also {
            // Rows are added to profiles_list by hand, each built by getView with no view to
            // reuse. Null views are skipped.
            for (i in 0 until it.count) {
                val view = it.getView(i, null, profiles_list)
                if (view != null) {
                    profiles_list.addView(view)
                }
            }
        }
    }

    private fun hideProfiles() {
        scrollView.visibility = View.GONE
    }
}
