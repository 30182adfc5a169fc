/*
 * Collects an email address, enables the reset button only while the view model accepts it, and
 * hands it to the shared Manager when tapped. The outcome arrives as a ResetPasswordEvent on the
 * shared Otto bus, which the activity listens to only between onResume and onPause. Success closes
 * the screen and shows a message. Failure shows an error toast and keeps the screen open.
 */
package com.base.resetpassword

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.base.R
import com.base.enums.GAActionEnum
import com.base.interfaces.ButtonToggle
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.utilities.ZalbetecToast
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : AppCompatActivity(), ButtonToggle {

    // Created in onCreate before setupView runs, because validation and keyboard closing both go
    // through it.
    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        viewModel = LoginViewModel()

        setupView()
    }

    override fun onResume() {
        // Registering here and unregistering in onPause means this activity does not handle events
        // posted while it is paused.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    private fun setupView() {
        reset_password_button.setOnClickListener { resetPassword() }
        icon_back.setOnClickListener { onBackPressed() }

        text_input_recover_email.addTextChangedListener(toggleResetPasswordButtonListener)

        text_input_recover_email.setOnEditorActionListener(emailEditorActionListener)

        // Applies the validation once up front, since the text watcher only fires on later edits.
        toggleResetPasswordButton()
    }

    private fun toggleResetPasswordButton() {
        val email = text_input_recover_email.text.toString()

        when {
            viewModel.isEmailValid(email) -> enableButton()
            else -> disableButton()
        }
    }

    private fun resetPassword() {
        val email = text_input_recover_email.text.toString()

        // An empty field sends no request.
        if (email.isEmpty()) return

        Manager.sharedInstance().resetPassword(email)
    }

    private fun closeKeyboard() {
        viewModel.closeKeyboard(this)
    }

    @Subscribe
    fun onResetPasswordEvent(event: ResetPasswordEvent) {
        // A failed request, e.g. an unknown address, keeps the screen open so the address can be
        // corrected.
        if (!event.wasSuccessful()) {
            ZalbetecToast.showError()
            return
        }
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.RESET_PASSWORD)

        // Leaves the screen before showing the toast, so the success message appears over the
        // previous screen.
        onBackPressed()
        ZalbetecToast.showMessage(getString(R.string.reset_password_success))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            // Reapplied each time the window regains focus, since the system can clear these flags
            // while the window is unfocused.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE
        }
    }

    // Required by ButtonToggle; this screen never hides or shows the button, so both methods do
    // nothing.
    override fun hideButton() {

    }

    override fun showButton() {

    }

    override fun enableButton() {
        // Enabled and disabled states differ in both clickability and background shade, colorThird
        // versus colorThirdLight.
        reset_password_button.isClickable = true
        reset_password_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorThird))
    }

    override fun disableButton() {
        reset_password_button.isClickable = false
        reset_password_button.setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorThirdLight))
    }

    // Only the Done action is consumed, which closes the keyboard; returning false for other
    // actions leaves their default handling in place.
    val emailEditorActionListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            closeKeyboard()
            return@OnEditorActionListener true
        }
        return@OnEditorActionListener false
    }

    val toggleResetPasswordButtonListener = object : TextWatcher {
        override fun afterTextChanged(s: Editable) {}
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
        // Revalidates on every edit, so the button always reflects the field's current text.
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            toggleResetPasswordButton()
        }
    }
}
