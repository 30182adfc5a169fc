/*
 * Runs a username and password login screen. Both text fields share one TextWatcher that restyles
 * the login button on every edit. Tapping login hands the typed texts to
 * LoginViewModel.handleLogin. The outcome arrives later as a LoginEvent on the Manager bus, which
 * this activity receives only between onResume and onPause. Success routes to the profiles or
 * shelves screen; failure shows a toast and restyles the button. Both outcomes send one tracking
 * event, and fullscreen and immersive flags keep the system bars hidden.
 */
package se.zalbetec.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.base.enums.GAActionEnum
import com.base.events.LoginEvent
import com.base.helpers.ToastHelper
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.profiles.ProfilesActivity
import com.base.profiles.ProfilesViewModel
import com.base.views.activities.ShelvesActivity
import com.squareup.otto.Subscribe

import se.zalbetec.R

class LoginZalbetecActivity : AppCompatActivity() {
    private lateinit var viewModel: LoginViewModel
    private lateinit var profilesViewModel: ProfilesViewModel

    /**
     * Done on the keyboard closes it and consumes the action. Every other action returns false, so
     * the field's default handling still applies.
     */
    val passwordListener : TextView.OnEditorActionListener = object : TextView.OnEditorActionListener{
        override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                closeKeyboard()
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Shared by both fields. Only onTextChanged does work, so the button state follows each
     * keystroke in either field.
     */
    val toggleLoginButtonListener : TextWatcher = object : TextWatcher{
        override fun afterTextChanged(s: Editable) {
        }
        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            toggleLoginButton()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zalbetec_login)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Pans the window rather than resizing it when the keyboard opens, so the focused field
        // stays on screen under the fullscreen flag.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        viewModel = LoginViewModel()
        profilesViewModel = ProfilesViewModel()
        setupView()
    }

    override fun onResume() {
        // Registered here and unregistered in onPause. A login result posted while the screen is
        // paused is not delivered to this activity.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    private fun setupView() {
        findViewById<Button>(R.id.login_button).setOnClickListener {
            handleLogin()
        }
        findViewById<Button>(R.id.forgot_password_button).setOnClickListener {
            viewModel.openForgotPasswordView(this)
        }
        findViewById<ImageView>(R.id.icon_back).setOnClickListener {
            onBackPressed()
        }
        findViewById<EditText>(R.id.text_input_username).addTextChangedListener(toggleLoginButtonListener)
        findViewById<EditText>(R.id.text_input_password).addTextChangedListener(toggleLoginButtonListener)
        findViewById<EditText>(R.id.text_input_password).setOnEditorActionListener(passwordListener)
        // Applies the button state once at startup, before any edit, from whatever the fields
        // hold.
        toggleLoginButton()
    }

    /**
     * Checks only for emptiness, so whitespace counts as filled. For example, " " and "a" give
     * true.
     */
    private fun isBothFieldsFilledIn() : Boolean {
        val username = findViewById<EditText>(R.id.text_input_username).text.toString()
        val password = findViewById<EditText>(R.id.text_input_password).text.toString()
        return username.isNotEmpty() && password.isNotEmpty()
    }

    /**
     * The button's state is shown only through isClickable and the accent color. The full color
     * marks it clickable and the light color marks it not.
     */
    private fun toggleLoginButton() {
        if (isBothFieldsFilledIn()) {
            findViewById<Button>(R.id.login_button).isClickable = true
            findViewById<Button>(R.id.login_button).setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext, R.color.colorAccent
                )
            )
        } else {
            findViewById<Button>(R.id.login_button).isClickable = false
            findViewById<Button>(R.id.login_button).setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext, R.color.colorAccentLight
                )
            )
        }
    }

    private fun handleLogin() {
        val username = findViewById<EditText>(R.id.text_input_username).text.toString()
        val password = findViewById<EditText>(R.id.text_input_password).text.toString()
        // The texts are passed exactly as typed, with no trimming.
        viewModel.handleLogin(username, password, this)
    }

    private fun closeKeyboard() {
        viewModel.closeKeyboard(this)
    }

    @Subscribe
    fun onLoginEvent(event : LoginEvent) {
        // All three conditions must hold. A successful response with no content, or with no
        // logged-in user afterwards, is treated as a failure.
        val wasSuccessful = event.wasSuccessful() && event.containsContent() && Manager.sharedInstance().isUserLoggedIn()
        if (wasSuccessful) {
            // The profile picker opens only when Manager asks for a profile choice and profiles
            // are enabled. Every other success goes straight to the shelves screen.
            if (Manager.sharedInstance().shouldChooseProfile) {
                if (profilesViewModel.isProfilesEnabled()) {
                    openProfilesView()
                } else {
                    openMainView()
                }
            } else {
                openMainView()
            }
        } else {
            ToastHelper.createAndShowShortToast(getString(R.string.login_error_message))
            // Re-applies the button style from the fields' current contents after the failed
            // attempt.
            toggleLoginButton()
        }
        sendLoginGAEvent(wasSuccessful)
    }

    private fun openMainView() {
        val intent = ShelvesActivity.newInstance(this)
        // CLEAR_TASK with NEW_TASK empties the current task, so the login screen and anything
        // beneath it are gone and Back cannot return to them.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun openProfilesView() {
        // This screen finishes after starting the profiles screen, so Back from there does not
        // come back to login.
        startActivity(ProfilesActivity.newInstance(applicationContext, false))
        finish()
    }

    private fun sendLoginGAEvent(wasSuccessful: Boolean) {
        // For example, this gives "WasSuccessful: true".
        val label = "WasSuccessful: $wasSuccessful"
        TrackingManager.sharedInstance().sendGAEvent(
            GAActionEnum.LOGIN, label
        )
    }

    /**
     * The immersive flags are reapplied each time the window regains focus, so the bars hide again
     * after focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if( hasFocus ){
            val decorView = window.decorView
            val visibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
            decorView.systemUiVisibility =  visibility
        }
    }
}
