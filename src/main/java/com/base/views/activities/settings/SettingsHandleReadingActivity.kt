/*
 * Shows two switches for reading playback, sound and automatic page flip, and stores them together
 * as one saved sound-and-page-flip state. initView reads the saved state, maps it to two local
 * flags and sets the switches. Both switch listeners capture those same flags, so each change
 * combines the new value with the other switch's current value before saving. Tapping either row
 * container clicks its switch, which runs the same listener.
 */
package com.base.views.activities.settings

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.base.R
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.managers.Manager
import com.base.utilities.LanguageUtil
import com.base.views.activities.BaseActivity

class SettingsHandleReadingActivity : BaseActivity(), View.OnClickListener {

    /**
     * The layout must be set before initView, because initView looks up every view by id.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_handle_reading)
        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /** Nothing to load here
     */
    override fun loadInitialData() {
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)

        // On an Arabic device the back arrow is replaced with a mirrored drawable. Otherwise the
        // layout's default icon stays.
        val deviceLanguageIsArabic = LanguageUtil.isDeviceLanguageArabic()
        if (deviceLanguageIsArabic) {
            findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable(applicationContext,
                R.drawable.icon_action_back_ara))
        }

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_handle_reading_book)

        // These locals default to true, so any state not matched below shows both switches on.
        // They are captured by both listeners and stay the shared record of the current switch
        // positions.
        var isSoundEnabled = true
        var isAutomaticPageflipEnabled = true

        // Each saved state maps to a flag pair. For example, MANUAL_PAGE_FLIP gives sound on and
        // automatic flip off. SOUND_DISABLED turns both off, because that state does not record
        // the page-flip choice.
        when (Manager.sharedInstance().stateForSoundAndPageFlip) {
            SoundAndPageFlipStateEnum.SOUND_DISABLED -> {
                isSoundEnabled = false
                isAutomaticPageflipEnabled = false
            }
            SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP -> {
                isSoundEnabled = true
                isAutomaticPageflipEnabled = true
            }
            SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP -> {
                isSoundEnabled = true
                isAutomaticPageflipEnabled = false
            }
            else -> {
            }
        }

        // The checked value is set before the listener is attached, so showing the stored state
        // does not save it again.
        findViewById<SwitchCompat>(R.id.settings_sound_switch).setChecked(isSoundEnabled)
        findViewById<SwitchCompat>(R.id.settings_sound_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                findViewById<SwitchCompat>(R.id.settings_sound_switch).setChecked(isChecked)
                isSoundEnabled = isChecked
                // Sound off always saves SOUND_DISABLED, whatever the page-flip flag is. Example:
                // the stored state was SOUND_DISABLED, so both flags start false; turning sound on
                // then saves MANUAL_PAGE_FLIP.
                if (isChecked && isAutomaticPageflipEnabled) {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP)
                } else if (!isChecked) {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.SOUND_DISABLED)
                } else {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP)
                }
            }
        })

        findViewById<RelativeLayout>(R.id.settings_sound_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // performClick toggles the switch, and the change reaches the checked-change
                // listener above, so tapping the row saves exactly as tapping the switch does.
                findViewById<SwitchCompat>(R.id.settings_sound_switch).performClick()
            }
        })

        findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).setChecked(isAutomaticPageflipEnabled)
        findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).setChecked(isChecked)
                isAutomaticPageflipEnabled = isChecked
                // Auto flip is saved only when sound is also on. Changing this switch while sound
                // is off still saves SOUND_DISABLED, and only the local flag keeps the choice for
                // when sound comes back on.
                if (isSoundEnabled && isChecked) {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP)
                } else if (!isSoundEnabled) {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.SOUND_DISABLED)
                } else {
                    Manager.sharedInstance().saveStateForSoundAndPageFlip(SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP)
                }
            }
        })

        findViewById<RelativeLayout>(R.id.settings_automatic_pageflip_container).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).performClick()
            }
        })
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
