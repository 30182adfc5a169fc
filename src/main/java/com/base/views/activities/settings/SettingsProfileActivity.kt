/*
 * Shows the teacher's account details on a settings screen. loadInitialData asks Manager for the
 * teacher info, and the reply arrives as a TeacherInfoEvent on the bus, which is received only
 * between onResume and onPause. A successful reply with data is stored in teacherInfo. Each setup
 * method then makes one title and value pair visible and fills it in, and school and municipality
 * are skipped when they hold the "DEFAULT" placeholder value.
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
import com.base.events.TeacherInfoEvent
import com.base.managers.Manager
import com.base.models.TeacherData
import com.base.utilities.DateUtils
import com.base.utilities.LanguageUtil
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe

class SettingsProfileActivity : BaseActivity(){
    /**
     * Assigned only in onTeacherInfoEvent, so the setup methods must run after that assignment, or
     * reading it throws UninitializedPropertyAccessException.
     */
    private lateinit var teacherInfo: TeacherData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_profile)
        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        super.onResume()
        Manager.sharedInstance().bus().register(this)
    }

    override fun onPause() {
        super.onPause()
        Manager.sharedInstance().bus().unregister(this)
    }

    override fun loadInitialData() {
        Manager.sharedInstance().getTeacherInfo()
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                onBackPressed()
            }
        })
        this.findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_title_my_account)

        if (LanguageUtil.isDeviceLanguageArabic())
            this.findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable( applicationContext, R.drawable.icon_action_back_ara) )
    }

    /**
     * These rows become visible only here, so a field is shown only once a successful reply has
     * arrived.
     */
    private fun setupName() {
        findViewById<TextView>(R.id.name_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.name).visibility = View.VISIBLE
        findViewById<TextView>(R.id.name).text = teacherInfo.name
    }

    private fun setupUsername() {
        findViewById<TextView>(R.id.username_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.username).visibility = View.VISIBLE
        findViewById<TextView>(R.id.username).text = teacherInfo.username
    }

    private fun setupEmail() {
        findViewById<TextView>(R.id.email_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.email).visibility = View.VISIBLE
        findViewById<TextView>(R.id.email).text = teacherInfo.email
    }

    private fun setupAccountCreated() {
        findViewById<TextView>(R.id.account_created_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.account_created).visibility = View.VISIBLE
        findViewById<TextView>(R.id.account_created).text = DateUtils.getDateWithFormatYearMonthDay(teacherInfo.created)
    }

    private fun setupSchool() {
        val school = teacherInfo.school
        // A school of exactly "DEFAULT" keeps its row hidden, but a null or empty school still
        // shows the row with blank text.
        if(school == "DEFAULT") return
        findViewById<TextView>(R.id.school_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.school).visibility = View.VISIBLE
        findViewById<TextView>(R.id.school).text = school
    }

    private fun setupMunicipality() {
        val municipality = teacherInfo.municipality?.name
        // A missing municipality, a null or empty name, or the literal "DEFAULT" all keep the row
        // hidden; for example, a name of "" returns here.
        if(municipality.isNullOrEmpty() || municipality == "DEFAULT") return
        findViewById<TextView>(R.id.municipality_title).visibility = View.VISIBLE
        findViewById<TextView>(R.id.municipality).visibility = View.VISIBLE
        findViewById<TextView>(R.id.municipality).text = municipality
    }

    @Subscribe
    fun onTeacherInfoEvent(event: TeacherInfoEvent) {
        // On a failed or empty reply nothing changes: no field is shown and no retry is made.
        if (!event.wasSuccessful || event.teacherData == null) {
            return
        }
        this.teacherInfo = event.teacherData!!

        setupName()
        setupUsername()
        setupEmail()
        setupAccountCreated()
        setupSchool()
        setupMunicipality()
    }
}
