/*
 * Lets a student enter a classroom code, prefilled from the last used code in shared preferences,
 * and sends it with Manager.getClassroom. The outcome arrives as a ClassroomEvent on the bus,
 * which is received only between onResume and onPause. Success with content opens
 * StudentLoginActivity. Licence and login failures ask LicenceViewModel for the licence, and its
 * showNoLicenceAlertView LiveData then shows the alert. Any other failure shows a toast and clears
 * the saved code. The continue button's clickability and colour follow whether the field is empty,
 * and the button is blocked while a request is pending.
 */
package se.zalbetec.login

import android.app.usage.UsageEvents
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.base.events.ClassroomEvent
import com.base.helpers.ToastHelper
import com.base.licence.LicenceViewModel
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.utilities.SharedPreferenceUtil
import com.squareup.otto.Subscribe

import se.zalbetec.R

class ClassroomActivity : AppCompatActivity() {
    private lateinit var viewModel : LoginViewModel
    private lateinit var licenceViewModel : LicenceViewModel

    override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_classroom)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        viewModel = LoginViewModel()
        // Taken from ViewModelProviders so it is scoped to this activity, and added as a lifecycle
        // observer so it sees this activity's lifecycle changes.
        licenceViewModel = ViewModelProviders.of(this).get(LicenceViewModel::class.java)
        lifecycle.addObserver(licenceViewModel)
        // The emitted value is ignored; each emission just shows the no-licence alert on this
        // activity.
        licenceViewModel.showNoLicenceAlertView.observe(this, Observer<UsageEvents.Event> {
            licenceViewModel.showNoLicenceAlert(this)
        })

        setupView()
    }

    override fun onResume() {
        Manager.sharedInstance().bus().register(this)
        super.onResume()
        // StudentLoginActivity is opened without finishing this screen, so coming back resumes
        // here with the button left unclickable by getClassroom; this restores it from the field
        // text.
        toggleContinueButton()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    private fun setupView() {
        val continueButton = findViewById<Button>(R.id.continue_button)
        continueButton.setOnClickListener {
            getClassroom()
        }

        val backButton = findViewById<ImageView>(R.id.icon_back)
        backButton.setOnClickListener {
            onBackPressed()
        }

        val classroomCodeField = findViewById<EditText>(R.id.text_input_classroom_code)
        // The Done action closes the keyboard and consumes the event; other actions return false
        // and get default handling.
        classroomCodeField.setOnEditorActionListener(editListener)
        classroomCodeField.addTextChangedListener(toggleContinueButtonListener);

        val sharedUtil = SharedPreferenceUtil.sharedInstance(applicationContext)
        val oldClassroomCode = sharedUtil.getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE, "")
        // The default is an empty string, so the field is filled only when a non-empty code was
        // saved.
        if(!oldClassroomCode.isNullOrEmpty()) {
            classroomCodeField.setText(oldClassroomCode)
        }

        // setText fires the watcher, but with no saved code nothing fires, so the initial button
        // state has to be set here.
        toggleContinueButton()

        val classroomCodeTitle = findViewById<TextView>(R.id.classroom_code_title)
        classroomCodeTitle.setOnClickListener { view ->
            openClassroomWeb()
        }

        val classroomCodeMessage = findViewById<TextView>(R.id.classroom_code_message)
        classroomCodeMessage.setOnClickListener { view ->
            openClassroomWeb()
        }
    }

    val editListener = TextView.OnEditorActionListener {
            textView : TextView, actionId : Int, keyEvent : KeyEvent? ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            closeKeyboard()
            true
        } else {
            false
        }
    }

    /**
     * Only onTextChanged does work, so the button updates on every edit.
     */
    val toggleContinueButtonListener = object : TextWatcher {
        override fun beforeTextChanged(s : CharSequence, start : Int, count : Int, after : Int) {

        }

        override fun onTextChanged(text : CharSequence, start : Int, before : Int, count : Int) {
            toggleContinueButton()
        }

        override fun afterTextChanged(s : Editable) {

        }
    }

    /**
     * Example: an empty field gives an unclickable button with colorAccentLight, and "AB12" gives
     * a clickable one with colorAccent. Only clickability and background change.
     */
    private fun toggleContinueButton() {
        val classroomCodeField = findViewById<EditText>(R.id.text_input_classroom_code)
        val classroomCode = classroomCodeField.text.toString()
        // No trimming is done, so a code of only spaces counts as non-empty and can be sent.
        if(classroomCode.isNotEmpty()) {
            val continueButton = findViewById<Button>(R.id.continue_button)
            continueButton.isClickable = true

            findViewById<Button>(R.id.continue_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
        } else {
            val continueButton = findViewById<Button>(R.id.continue_button)
            continueButton.isClickable = false

            findViewById<Button>(R.id.continue_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
        }
    }

    private fun closeKeyboard() {
        viewModel.closeKeyboard(this)
    }

    private fun openClassroomWeb() {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse("https://web-portal.example/")
        startActivity(intent)
    }

    private fun getClassroom() {
        val classroomCodeField = findViewById<EditText>(R.id.text_input_classroom_code)
        val classroomCode = classroomCodeField.text.toString()
        if (classroomCode.isEmpty()) {
            return
        }

        val continueButton = findViewById<Button>(R.id.continue_button)
        // Stays unclickable until onClassroomEvent or onResume calls toggleContinueButton again.
        continueButton.isClickable = false

        // Nothing is returned here; in this class the outcome is handled only in onClassroomEvent.
        Manager.sharedInstance().getClassroom(classroomCode)
    }

    @Subscribe
    fun onClassroomEvent(event : ClassroomEvent) {
        val wasSuccessful = event.wasSuccessful()
        val containsContent = event.containsContent()

        // Both checks must pass. A successful event without content takes the error path and shows
        // the no-classroom toast.
        if (wasSuccessful && containsContent) {
            openStudentLogin()
        } else {
            // These messages fetch the licence and return early: no toast, and the saved code is
            // kept, but the button is turned back on so the code can be sent again.
            if(event.message  == "user.license" || event.message == "You are not logged in.") {
                toggleContinueButton()
                licenceViewModel.getLicence()
                return
            }

            if(event.message  == "Unauthorized") {
                toggleContinueButton()
                licenceViewModel.getLicence()
                return
            }

            ToastHelper.createAndShowShortToast(getString(R.string.error_no_classroom))
            // Only the stored code is cleared; the text in the field stays, so the user can edit
            // it and retry.
            cleanSavedClassroomCode()

            toggleContinueButton()
        }
    }

    private fun cleanSavedClassroomCode() {
        val sharedUtil = SharedPreferenceUtil.sharedInstance(applicationContext)
        sharedUtil.setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE, "", true)
    }

    private fun openStudentLogin() {
        val intent = Intent(this, StudentLoginActivity::class.java)
        startActivity(intent)
    }
}
