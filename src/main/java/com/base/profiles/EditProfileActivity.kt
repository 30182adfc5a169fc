/*
 * Lets the user edit one profile's name and age, where the profile arrives as a Parcelable extra
 * built by newInstance. onCreate reads that profile before initView, which fills both fields and
 * wires the listeners. Save parses the age and asks ProfilesViewModel whether anything changed and
 * the age is valid, then calls editProfile. The outcome comes back later as an EditProfileEvent on
 * the shared Otto bus. This activity only receives it between onResume and onPause.
 */
package com.base.profiles

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.core.content.ContextCompat
import com.base.R
import com.base.helpers.ToastHelper
import com.base.interfaces.ButtonToggle
import com.base.managers.Manager
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_edit_profile.*

class EditProfileActivity : BaseActivity(), ButtonToggle {

    // Created in onCreate and used for validation, age conversion, keyboard handling and the edit
    // request.
    private lateinit var viewModel: ProfilesViewModel
    // Set from the intent in onCreate; initView reads it, so it must be assigned first.
    private lateinit var profile: Profile

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)
        viewModel = ProfilesViewModel()

        // The !! throws if the activity was started without the PROFILE extra, so callers should
        // build the intent with newInstance.
        profile = intent.getParcelableExtra(PROFILE)!!

        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun hideButton() {
    }

    override fun showButton() {
    }

    override fun onResume() {
        // Registering here and unregistering in onPause means bus events reach this screen only
        // while it is in the foreground.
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
        save_button.setOnClickListener {
            val name = text_input_name_profile.text.toString()
            // The age text is parsed as an Int; toggleButton only ensures the field isn't empty.
            val age = Integer.parseInt(input_field_age.text.toString())
            // Both checks must pass. For example, an unchanged name and age fail hasBeenEdited,
            // and that case also falls into the else branch with the invalid-age message.
            if (viewModel.hasBeenEdited(profile, name, age) && viewModel.isValidAge(age)) {
                // Requires the profile to have a non-null id; the result arrives via
                // onEditProfileEvent.
                viewModel.editProfile(profile.id!!, name, age)
            }
            else {
                // The button stays disabled until the next text change runs toggleButton again.
                disableButton()
                ToastHelper.createAndShowShortToast(getString(R.string.profiles_not_valid_age))
            }
        }

        icon_back.setOnClickListener {
            onBackPressed()
        }

        // Holds the activity so the editor-action lambdas can pass it to closeKeyboard.
        val activity = this

        text_input_name_profile.setText(profile.name)
        // The Done action closes the keyboard and consumes the event; any other action returns
        // false so default handling runs.
        text_input_name_profile.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.closeKeyboard(activity)
                true
            } else {
                false
            }
        }
        // Every keystroke re-evaluates whether save should be enabled.
        text_input_name_profile.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                toggleButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })

        // The field shows an age computed from the stored year of birth, not the year itself; save
        // sends the age back.
        input_field_age.setText(viewModel.getAgeFromBirthYear(profile.yearOfBirth).toString())
        input_field_age.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                viewModel.closeKeyboard(activity)
                true
            } else {
                false
            }
        }
        input_field_age.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                toggleButton()
            }

            override fun afterTextChanged(s: Editable) {}
        })
    }

    // On success the screen closes via onBackPressed; on failure it stays open with an error so
    // the user can retry.
    @Subscribe
    fun onEditProfileEvent(event: EditProfileEvent) {
        if (!event.wasSuccessful) {
            ZalbetecToast.showError(R.string.profiles_could_not_edit)
        } else {
            onBackPressed()
        }
    }

    // Enables save when both fields are non-empty. For example, name "Ana" with an empty age
    // disables it.
    private fun toggleButton() {
        val name = text_input_name_profile.text.toString()
        val age = input_field_age.text.toString()
        if (name.isNotEmpty() && age.isNotEmpty()) {
            enableButton()
        } else {
            disableButton()
        }
    }

    // The accent colour marks the enabled state; disableButton uses the light variant.
    override fun enableButton() {
        save_button.isEnabled = true
        save_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
    }

    override fun disableButton() {
        save_button.isEnabled = false
        save_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
    }

    companion object {

        private const val PROFILE = "profile"

        /**
         * Puts the profile under the same PROFILE key that onCreate reads back with
         * getParcelableExtra.
         */
        fun newInstance(context: Context, profile: Profile): Intent {

            val intent = Intent(context, EditProfileActivity::class.java)
            intent.putExtra(PROFILE, profile)

            return intent
        }
    }
}
