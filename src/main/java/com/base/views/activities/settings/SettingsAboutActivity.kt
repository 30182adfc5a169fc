/*
 * Shows the About screen: a full-screen page with a back toolbar and read-only text for this app's
 * version, the Android release and the device's maker and model. All values are read once while
 * the activity is created, from the package manager and from Build, so nothing is loaded later and
 * nothing updates while the screen is open.
 */
package com.base.views.activities.settings

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.base.R
import com.base.utilities.LanguageUtil
import com.base.views.activities.BaseActivity

class SettingsAboutActivity : BaseActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_about)

        initView()

        // The full-screen flag is set after the content view and labels are filled in, so it only
        // changes how the window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * Left empty because every value on this screen comes from the device during initView.
     */
    override fun loadInitialData() {

    }

    private fun initView() {

        // Setup back button
        val backButton = findViewById<RelativeLayout>(R.id.toolbar_arrow_back)
        // The activity is its own click listener, so the back row's clicks are sent to onClick
        // below.
        backButton.setOnClickListener(this)

        // For Arabic the back arrow is swapped for a mirrored drawable; other languages keep the
        // icon from the layout.
        if (LanguageUtil.isDeviceLanguageArabic()) {
            val icBack = findViewById<ImageView>(R.id.icon_back)
            icBack.setImageDrawable(
                    ContextCompat.getDrawable(
                            applicationContext,
                            R.drawable.icon_action_back_ara
                    )
            )
        }

        val toolbarTitleTextView = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleTextView.setText(R.string.settings_about_toolbar_title)

        try {
            // Produces text such as "2.4.1 (57)", the version name followed by the version code in
            // brackets; the package info is looked up separately for each value.
            val versionName = packageManager.getPackageInfo(packageName, 0).versionName
            val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode.toString()

            val versionNameTextView = findViewById<TextView>(R.id.settings_about_version)
            versionNameTextView.text = "$versionName ($versionCode)"

        } catch (e: PackageManager.NameNotFoundException) {
            // If the package can't be found, only a log entry is written and the version view
            // keeps whatever text the layout gives it.
            Log.e(SettingsAboutActivity::class.java.simpleName, e.message, e)
        }

        val androidVersion = Build.VERSION.RELEASE

        val androidVersionTextView = findViewById<TextView>(R.id.settings_about_android_version)
        androidVersionTextView.text = androidVersion.toString()


        val deviceName = Build.MODEL
        val deviceManufacturer = Build.MANUFACTURER

        val phoneInfoTextView = findViewById<TextView>(R.id.settings_about_phone_info)
        // The maker comes first, then one space, then the model.
        phoneInfoTextView.text = deviceManufacturer + " " + deviceName
    }


    override fun onClick(v: View) {
        // Only the back row is wired to this listener, but the id check keeps any other view from
        // triggering back navigation.
        if (v.id == R.id.toolbar_arrow_back) {
            onBackPressed()
        }
    }
}
