/*
 * Full-screen entry screen for logged-out users with four controls. The student button leads to
 * ClassroomActivity and the teacher button to LoginZalbetecActivity. The privacy and contact links
 * hand this activity to LoginViewModel. Neither button finishes this screen, so Back from either
 * login path returns here.
 */
package se.zalbetec.login

import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.base.login.LoginViewModel

import se.zalbetec.R

class LandingPageZalbetecActivity : AppCompatActivity() {
    private lateinit var viewModel : LoginViewModel

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_landing_page_zalbetec)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Created directly rather than through a provider; here it serves only the privacy and
        // contact links.
        viewModel = LoginViewModel()
        setupView()
    }

    private fun setupView() {
        val loginButton = findViewById<Button>(R.id.student_login_button)
        loginButton.setOnClickListener {
            handleStudentLogin()
        }

        val teacherLoginButton = findViewById<Button>(R.id.login_button)
        teacherLoginButton.setOnClickListener {
            handleTeacherLogin()
        }

        val privacyPolicyLink = findViewById<TextView>(R.id.privacy_policy_link)
        privacyPolicyLink.setOnClickListener {
            viewModel.openPrivacyPolicy(this)
        }

        val contactLink = findViewById<TextView>(R.id.contact_link)
        contactLink.setOnClickListener {
            viewModel.sendEmailToSupport(this)
        }
    }

    /**
     * Students go through the classroom code screen first; teachers go straight to
     * LoginZalbetecActivity.
     */
    private fun handleStudentLogin() {
        val intent = Intent(this, ClassroomActivity::class.java)
        startActivity(intent)
    }

    private fun handleTeacherLogin() {
        val intent = Intent(this, LoginZalbetecActivity::class.java)
        // Starts the teacher login on top of this screen without finishing it.
        startActivity(intent)
    }
}
