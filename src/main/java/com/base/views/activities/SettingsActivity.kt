/*
 * Builds the settings screen: each row opens a settings sub-screen or confirms a destructive
 * action, and icons are swapped for Arabic device languages. initViews wires every row once in
 * onCreate from cached user data and the profiles view model. Logout and clear-data share one
 * confirmation dialog, told apart by a flag. While the activity is in the foreground it is
 * registered on the Otto bus, so a successful UserInfoEvent with the TEACHER scope adds the
 * profile row after the screen is built.
 */
package com.base.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.base.R
import com.base.events.UserInfoEvent
import com.base.helpers.ToastHelper
import com.base.managers.Manager
import com.base.models.Cache
import com.base.profiles.ProfilesActivity
import com.base.profiles.ProfilesViewModel
import com.base.utilities.LanguageUtil
import com.base.views.activities.settings.SettingsAboutActivity
import com.base.views.activities.settings.SettingsHandleReadingActivity
import com.base.views.activities.settings.SettingsHandleShelvesActivity
import com.base.views.activities.settings.SettingsLicenseActivity
import com.base.views.activities.settings.SettingsOfflineBooksActivity
import com.base.views.activities.settings.SettingsProfileActivity
import com.squareup.otto.Subscribe

class SettingsActivity : BaseActivity() {

  /**
   * Set in onCreate before initViews, which reads it to decide whether to show the switch-profile
   * row.
   */
  private lateinit var profilesViewModel: ProfilesViewModel

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_settings)
    profilesViewModel = ProfilesViewModel()
    initViews()
    // Full-screen is requested after the views are built.
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
  }

  override fun onResume() {
    super.onResume()
    // Registering only between onResume and onPause means onUserInfoEvent runs only while this
    // screen is in the foreground; events posted at other times are not delivered here.
    Manager.sharedInstance().bus().register(this)
  }

  override fun onPause() {
    super.onPause()
    Manager.sharedInstance().bus().unregister(this)
  }

  override fun loadInitialData() {
    Manager.sharedInstance().getUserInfo()
  }

  /**
   * Wires every row from cached state. For an Arabic device language, the back icon and each row's
   * arrow get different drawables, the arrows taking icon_arrow_left.
   */
  private fun initViews() {
    findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_toolbar_title)
    // The !! requires Cache user data to be loaded before this screen opens, or it throws.
    findViewById<TextView>(R.id.username).text = Cache.sharedInstance().userData!!.userName
    findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener { onBackPressed() }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_back)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
    }

    findViewById<RelativeLayout>(R.id.settings_handle_shelves).setOnClickListener {
      val intent = Intent(this, SettingsHandleShelvesActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_shelves)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    findViewById<RelativeLayout>(R.id.settings_downloaded_books).setOnClickListener {
      val intent = Intent(this, SettingsOfflineBooksActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_download)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    findViewById<RelativeLayout>(R.id.settings_reading).setOnClickListener {
      val intent = Intent(this, SettingsHandleReadingActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_reading)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    if (profilesViewModel.isProfilesEnabled()) {
      val userData = Cache.sharedInstance().userData
      val scopes = userData?.scopes
      // Shown only for a non-empty scope list with neither STUDENT nor TEACHER. For example,
      // ["ADMIN"] shows the row, while ["TEACHER"], an empty list or null scopes leave it as the
      // layout has it.
      if (!scopes.isNullOrEmpty() && !scopes.contains("STUDENT") && !scopes.contains("TEACHER")) {
        findViewById<RelativeLayout>(R.id.settings_switch_profile).apply {
          visibility = View.VISIBLE
          if (LanguageUtil.isDeviceLanguageArabic()) {
            this@SettingsActivity.findViewById<ImageView>(R.id.icon_arrow_switch).setImageDrawable(
              ContextCompat.getDrawable(
                applicationContext,
                R.drawable.icon_arrow_left
              )
            )
          }
          // With no profile id yet, a null or empty one, the row asks the user to choose a profile
          // rather than keeping its layout title.
          if (userData?.profileId.isNullOrEmpty()) {
            this@SettingsActivity.findViewById<TextView>(R.id.switch_profile_title).text = getString(R.string.login_choose_profile)
          }
        }
        findViewById<RelativeLayout>(R.id.settings_switch_profile).setOnClickListener {
          // The true argument is handed to ProfilesActivity.newInstance unchanged.
          startActivity(ProfilesActivity.newInstance(applicationContext, true))
        }
      }
    }

    findViewById<RelativeLayout>(R.id.settings_logout).setOnClickListener {
      showAlertDialog(
        getString(R.string.settings_logout),
        getString(R.string.settings_logout_question),
        getString(R.string.settings_logout),
        true
      )
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_logout)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    findViewById<RelativeLayout>(R.id.settings_about).setOnClickListener {
      val intent = Intent(this, SettingsAboutActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_about)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    findViewById<RelativeLayout>(R.id.settings_license).setOnClickListener {
      val intent = Intent(this, SettingsLicenseActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_license)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }

    // Shares showAlertDialog with logout; the false flag selects the clear-data action on confirm.
    findViewById<RelativeLayout>(R.id.settings_clear_data).setOnClickListener {
      showAlertDialog(
          getString(R.string.settings_delete_all_data_title),
          getString(R.string.settings_delete_all_data),
          getString(R.string.clear),
          false
      )
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_trash)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }
  }

  /**
   * Called from onUserInfoEvent, so it can run several times. Only the arrow's visibility is
   * changed, and each call replaces the row's click listener with an identical one.
   */
  private fun setupProfileRow() {
    findViewById<ImageView>(R.id.icon_arrow_profile).apply {
      visibility = View.VISIBLE
    }

    findViewById<RelativeLayout>(R.id.settings_profile).setOnClickListener {
      val intent = Intent(this, SettingsProfileActivity::class.java)
      startActivity(intent)
    }

    if (LanguageUtil.isDeviceLanguageArabic()) {
      findViewById<ImageView>(R.id.icon_arrow_profile)
          .setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_arrow_left))
    }
  }

  /**
   * One confirmation dialog for two actions: isLogout true logs the user out on confirm, and false
   * clears persistent data. Cancel only dismisses.
   */
  private fun showAlertDialog(title: String, message: String, nameOfButton: String, isLogout: Boolean) {
    val builder = AlertDialog.Builder(this)
    builder.setTitle(title)
    builder.setMessage(message)
    builder.setPositiveButton(nameOfButton) { _, _ ->
      if (isLogout) {
        Manager.sharedInstance().logoutUser(this)
      } else {
        // The toast and the history-reset flag are set only when clearing reports success; on
        // failure nothing is shown.
        if (Cache.sharedInstance().clearAllPersistentData()) {
          ToastHelper.createAndShowShortToast(getString(R.string.settings_data_was_deleted))
          Cache.sharedInstance().didResetOfHistory = true
        }
      }
    }

    builder.setNegativeButton(getString(R.string.cancel)) { dialog, _ -> dialog.dismiss() }
    val dialog = builder.create()
    dialog.show()
  }

  @Subscribe fun onUserInfoEvent(event: UserInfoEvent) {
    // Failed lookups leave the screen as it is.
    if (!event.wasSuccessful) return

    val userData = event.userData
    val scopes = userData?.scopes
    // Only the TEACHER scope gets the profile row, the same scope that hides the switch-profile
    // row in initViews.
    if (!scopes.isNullOrEmpty() && scopes.contains("TEACHER")) setupProfileRow()
  }

}
