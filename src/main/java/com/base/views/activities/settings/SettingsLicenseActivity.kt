/*
 * Shows the license screen. It only sets the layout, the toolbar title and a back arrow, which is
 * mirrored on Arabic devices. The arrow returns to the previous screen, and the window is made
 * fullscreen. No data is loaded.
 */
package com.base.views.activities.settings

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.base.R
import com.base.utilities.LanguageUtil
import com.base.views.activities.BaseActivity

class SettingsLicenseActivity : BaseActivity(), View.OnClickListener {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_license)

        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)

        val deviceLanguageIsArabic = LanguageUtil.isDeviceLanguageArabic()
        if (deviceLanguageIsArabic) {
            findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable(applicationContext,
                R.drawable.icon_action_back_ara))
        }
        findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_liscense)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Nothing to load here
     */
    override fun loadInitialData() {
    }

    /**
     * Only the toolbar back container is registered with this listener, so other ids are ignored.
     */
    override fun onClick(view: View) {
        if (view.id == R.id.toolbar_arrow_back) {
            onBackPressed()
        }
    }
}
