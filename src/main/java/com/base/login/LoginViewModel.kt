/*
 * Backs the login screen by reading a remote feature flag and reporting it on the event bus,
 * opening support mail, the privacy policy and password reset screens, and checking input before
 * passing the credentials to the shared manager for login. handleLogin returns nothing; each
 * failed check shows a toast and stops.
 */
package com.base.login

import android.content.Context
import android.content.Intent
import android.util.Patterns
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

import com.base.R
import com.base.events.StudentLoginEnabledEvent
import com.base.helpers.ToastHelper
import com.base.managers.Manager
import com.base.resetpassword.ForgotPasswordActivity
import com.base.utilities.AppUtil
import com.base.views.activities.WebViewActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

class LoginViewModel : ViewModel() {

    private val INTENT_OPEN_URL_IN_WEB_VIEW = "openInWebView"
    private val INTENT_TITLE_IN_WEB_VIEW = "titleInWebView"

    /**
     * Posts one StudentLoginEnabledEvent per completed fetch: the flag's parsed value on success,
     * or false on failure.
     */
    fun checkStudentLoginEnabled(){
        val mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        mFirebaseRemoteConfig.fetch()
            .addOnCompleteListener(object : OnCompleteListener<Void> {
                override fun onComplete(task: Task<Void>) {
                    if (task.isSuccessful) {
                        FirebaseRemoteConfig.getInstance().activate()
                        val cachedRemoteConfigValue = FirebaseRemoteConfig.getInstance().getString("android_feature_student_login")
                        // parseBoolean yields true only for "true" in any letter case; a missing
                        // or other value gives false.
                        val studentLoginEnabled = java.lang.Boolean.parseBoolean(cachedRemoteConfigValue)
                        Manager.sharedInstance().bus().post(StudentLoginEnabledEvent(studentLoginEnabled))
                    }
                    else {
                        Manager.sharedInstance().bus().post(StudentLoginEnabledEvent(false))
                    }
                }
            })
    }

    /**
     * Opens a chooser for an HTML mail to support with an empty subject and body.
     */
    fun sendEmailToSupport(activity: AppCompatActivity) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/html"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@company.example"))
        intent.putExtra(Intent.EXTRA_SUBJECT, "")
        intent.putExtra(Intent.EXTRA_TEXT,  "")
        activity.startActivity(Intent.createChooser(intent, "Send email"))
    }

    /**
     * Passes the page address and a localized title as extras under the two key constants.
     */
    fun openPrivacyPolicy(activity: AppCompatActivity) {
        val intent = Intent(activity, WebViewActivity::class.java)
        intent.putExtra(INTENT_OPEN_URL_IN_WEB_VIEW, "https://www.company.example/integritetspolicy")
        intent.putExtra(INTENT_TITLE_IN_WEB_VIEW, activity.resources.getString(R.string.login_privacy_policy))
        activity.startActivity(intent)
    }

    fun openForgotPasswordView(activity: AppCompatActivity) {
        activity.startActivity(Intent(activity, ForgotPasswordActivity::class.java))
    }

    /**
     * Returns true only for a non-empty string matching the platform email pattern; null gives
     * false.
     */
    fun isEmailValid(email : String?): Boolean {
        if (email != null && email.isNotEmpty()) {
            if (Patterns.EMAIL_ADDRESS.matcher(email).matches())
                return  true
        }

        return false
    }

    fun handleLogin(username: String?, password: String?, activity: AppCompatActivity){

        // The keyboard is hidden before any check, so it closes even when a toast follows.
        closeKeyboard(activity)

        // Checks run in the order connectivity, username, password; the first failure shows its
        // toast and returns without logging in.
        if (AppUtil.isConnected().not()) {
            ToastHelper.createAndShowLongToast(activity.resources.getString(R.string.login_no_connection_message))
            return
        }

        if (username == null || username.isEmpty()) {
            ToastHelper.createAndShowShortToast(activity.resources.getString(R.string.login_username_missing_message))
            return
        }

        if (password == null || password.isEmpty()) {
            ToastHelper.createAndShowShortToast(activity.resources.getString(R.string.login_password_missing_message))
            return
        }
        else {
            var emailFormated = username
            // The username is non-empty here, so the last index is valid; only one trailing space
            // is dropped, so "user " becomes "user" and "user  " becomes "user ".
            if (username[username.length - 1] == ' ') {
                emailFormated = username.substring(0, username.length - 1)
            }
            Manager.sharedInstance().loginUser(emailFormated, password)
        }
    }

    fun closeKeyboard(activity: AppCompatActivity){
        // Without a focused view there is no window token to use, so nothing is hidden.
        val view = activity.currentFocus
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
