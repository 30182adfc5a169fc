/*
 * Handles login: the typed username and password go to LoginViewModel, and the outcome returns as
 * a LoginEvent on the Otto bus, which the activity listens to between onResume and onPause. A
 * login that succeeds, or a user who is already logged in at resume, is sent to ShelvesActivity in
 * a fresh task. Failures show a toast, and every event is tracked. Links on the screen delegate to
 * the view model, and the window is kept fullscreen and immersive.
 */
package com.base.views.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.base.R
import com.base.enums.GAActionEnum
import com.base.events.LoginEvent
import com.base.helpers.ToastHelper
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.squareup.otto.Subscribe

class MainActivity : BaseActivity(), View.OnClickListener {

    private lateinit var viewModel: LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        // ADJUST_PAN moves the window so that the focused field stays above the keyboard instead
        // of resizing the layout.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        viewModel = LoginViewModel()

        setupView()
    }

    override fun onResume() {
        Manager.sharedInstance().bus().register(this)

        super.onResume()

        // This check runs on every resume, so a user who is already logged in never stays on the
        // form.
        if (Manager.sharedInstance().isUserLoggedIn()) {
            goToBookShelf()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)

        super.onPause()
    }

    override fun loadInitialData() {}

    private fun setupView() {
        val loginButton = findViewById<Button>(R.id.login_button)
        loginButton.setOnClickListener { handleLogin() }

        val forgotPasswordLink = findViewById<TextView>(R.id.forgot_password_link)
        forgotPasswordLink.setOnClickListener { viewModel.openForgotPasswordView(this@MainActivity) }

        val privacyPolicyLink = findViewById<TextView>(R.id.privacy_policy_link)
        privacyPolicyLink.setOnClickListener { viewModel.openPrivacyPolicy(this@MainActivity) }

        val contactLink = findViewById<TextView>(R.id.contact_link)
        contactLink.setOnClickListener { viewModel.sendEmailToSupport(this@MainActivity) }

        findViewById<EditText>(R.id.text_input_password)
                .setOnEditorActionListener(passwordListener)
    }

    /**
     * Only the Done action triggers login and is reported as handled, while other actions return
     * false and get default handling.
     */
    val passwordListener = TextView.OnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            handleLogin()

            true
        } else {
            false
        }
    }

    private fun handleLogin() {
        val username = (findViewById<EditText>(R.id.text_input_username)).text.toString()
        val password = (findViewById<EditText>(R.id.text_input_password)).text.toString()

        viewModel.handleLogin(username, password, this)
    }

    @Subscribe
    fun onLoginEvent(event: LoginEvent) {
        val wasSuccessful = event.wasSuccessful()
        val containsContent = event.containsContent()
        val userLoggedIn = Manager.sharedInstance().isUserLoggedIn()
        // All three must hold, so a successful event without content, or without Manager reporting
        // a logged-in user, still counts as a failure.
        val success = wasSuccessful && containsContent && userLoggedIn

        if (success) {
            goToBookShelf()
        } else {
            ToastHelper.createAndShowShortToast(getString(R.string.login_error_message))
        }

        // Tracking runs for both outcomes, with the combined success flag.
        sendLoginGAEvent(success)
    }

    private fun sendLoginGAEvent(success: Boolean) {
        val gaMessage = "WasSuccessful: " + success
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.LOGIN, gaMessage)
    }

    private fun goToBookShelf() {
        val intent = ShelvesActivity.newInstance(this)
        // Clearing the task removes this screen, so Back from the shelves does not return to
        // login.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are reapplied whenever the window regains focus.
        if (hasFocus) {
            val decorView = window.decorView
            decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.login_button) {
            handleLogin()
        }
    }
}
