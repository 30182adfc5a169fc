package com.base.profiles

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.base.R
import com.base.helpers.ToastHelper
import com.base.managers.Manager
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_edit_profile.*

/**
 * Form for a new profile: a name and an age, the same form as EditProfileActivity with empty
 * fields. The screen closes once the profile is created; the profile screens reload their list in
 * onResume.
 */
class AddNewProfileActivity : BaseActivity() {

    private lateinit var viewModel: ProfilesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        viewModel = ProfilesViewModel()

        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        // Registered only while resumed, like the other profile screens.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    // Nothing to load: the form starts empty.
    override fun loadInitialData() {
    }

    private fun initView() {
        save_button.setOnClickListener {
            val name = text_input_name_profile.text.toString()
            // toggleButton keeps the button disabled while the age field is empty.
            val age = Integer.parseInt(input_field_age.text.toString())
            if (viewModel.isValidAge(age)) {
                // The outcome arrives later as a CreatedProfileEvent.
                viewModel.createProfile(name, age)
            } else {
                disableButton()
                ToastHelper.createAndShowShortToast(getString(R.string.profiles_not_valid_age))
            }
        }

        icon_back.setOnClickListener {
            onBackPressed()
        }

        val activity = this
        val editorActionListener = { actionId: Int ->
            // Done closes the keyboard and is consumed; other actions get the default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.closeKeyboard(activity)
                true
            } else {
                false
            }
        }
        val textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                toggleButton()
            }

            override fun afterTextChanged(s: Editable) {}
        }

        text_input_name_profile.setOnEditorActionListener { _, actionId, _ -> editorActionListener(actionId) }
        text_input_name_profile.addTextChangedListener(textWatcher)
        input_field_age.setOnEditorActionListener { _, actionId, _ -> editorActionListener(actionId) }
        input_field_age.addTextChangedListener(textWatcher)

        // Both fields start empty, so the button starts disabled.
        toggleButton()
    }

    @Subscribe
    fun onCreatedProfileEvent(event: CreatedProfileEvent) {
        if (!event.wasSuccessful) {
            // There is no "could not create" text; the edit screen's failure text fits.
            ZalbetecToast.showError(R.string.profiles_could_not_edit)
        } else {
            onBackPressed()
        }
    }

    // Only checks that both fields are non-empty; the age is checked on save.
    private fun toggleButton() {
        val name = text_input_name_profile.text.toString()
        val age = input_field_age.text.toString()
        if (name.isNotEmpty() && age.isNotEmpty()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    private fun enableButton() {
        save_button.isEnabled = true
        save_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
    }

    private fun disableButton() {
        save_button.isEnabled = false
        save_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
    }
}
