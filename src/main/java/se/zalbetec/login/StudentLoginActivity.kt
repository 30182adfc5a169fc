/*
 * Lets a student pick their profile from the cached classroom and logs them in. The classroom's
 * students fill a RecyclerView, led by a guest entry when the classroom has a guestId. The pick is
 * stored in chosenProfile (an id) and chosenView (the row showing it). Row clicks toggle the pick,
 * each bind repaints rows from it, and toggleLoginButton derives the button state from it. Login
 * sends the classroom code, the chosen id and fixed roles to Manager.studentLogin. The LoginEvent
 * reply, received only while resumed, saves the code and opens the shelves screen on success, or
 * shows a toast and restores the button on failure.
 */
package se.zalbetec.login

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.adapters.StableIdAdapter
import com.base.enums.GAActionEnum
import com.base.events.LoginEvent
import com.base.helpers.ToastHelper
import com.base.login.LoginViewModel
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.classroom.Classroom
import com.base.models.classroom.Student
import com.base.utilities.ScreenUtil
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.ShelvesActivity
import com.squareup.otto.Subscribe

import java.util.ArrayList

import se.zalbetec.R

class StudentLoginActivity : AppCompatActivity(), View.OnClickListener {
    /* Elements concerning students and profiles. */
    private var students : MutableList<Student> = ArrayList()
    /**
     * The id of the picked student; null means none is picked. Login needs it to be non-empty.
     */
    private var chosenProfile : String? = null
    /**
     * The row currently painted as picked, kept so its look can be reset when the pick changes.
     */
    private var chosenView : View? = null

    /**
     * Null when no classroom is cached. The list then stays empty and loginStudent returns without
     * doing anything.
     */
    private var classroom : Classroom? = null
    private lateinit var viewModel : LoginViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_login)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        viewModel = LoginViewModel()

        this.classroom = Cache.sharedInstance().classroom
        if (classroom != null) {
            students = classroom!!.students
        }
        // A guest row is added only when the guestId is neither null nor empty.
        if (classroom != null && !classroom!!.guestId.isNullOrEmpty()) {
            val guestId = classroom!!.guestId!!
            val label = getString(R.string.student_login_guest)
            val student = Student(guestId, label, null)
            // The guest entry goes first, at index 0. Its id is the classroom guestId, so picking
            // it logs in with that id. students is the cached classroom's own list (so the guest's
            // name is found at login), which a recreated screen already holds the guest in.
            if (students.none { it.id == guestId }) students.add(0, student)
        }

        setupView()
    }

    override fun onResume() {
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    private fun setupView() {
        findViewById<Button>(R.id.login_button).setOnClickListener {
            loginStudent()
        }
        findViewById<ImageView>(R.id.icon_back).setOnClickListener {
            onBackPressed()
        }

        findViewById<RecyclerView>(R.id.recycler_view_students).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view_students).adapter = Adapter()
        findViewById<RecyclerView>(R.id.recycler_view_students).adapter?.notifyDataSetChanged()

        // chosenProfile is always null at this point in onCreate, so the button starts unclickable
        // with the light color.
        toggleLoginButton()
    }

    private fun loginStudent() {
        // Does nothing without a classroom or a picked id, which guards the later !! uses.
        if (classroom == null || chosenProfile.isNullOrEmpty() ) {
            return
        }

        // Turned off while the request runs. The failure path in onLoginEvent turns it back on
        // through toggleLoginButton.
        findViewById<Button>(R.id.login_button).isClickable = false
        val classroomCode = classroom!!.code
        // The roles are fixed and sent in this order: APP, USER, STUDENT.
        val roles = ArrayList<String>()
        roles.add("APP")
        roles.add("USER")
        roles.add("STUDENT")
        Manager.sharedInstance().studentLogin(classroomCode, chosenProfile!!, roles)
    }

    @Subscribe
    fun onLoginEvent(event : LoginEvent) {
        // Success needs a successful event with content and a logged-in user; anything else is
        // treated as a failure.
        val wasSuccessful = event.wasSuccessful() && event.containsContent() && Manager.sharedInstance().isUserLoggedIn()
        if (wasSuccessful)  {
            // The classroom code is stored as the last used one, but only after a successful
            // login.
            saveClassroomCode()
            openMainView()
        } else {
            ToastHelper.createAndShowShortToast(getString(R.string.login_error_message))
            toggleLoginButton()
        }
        sendLoginGAEvent(wasSuccessful)
    }

    private fun sendLoginGAEvent(wasSuccessful: Boolean) {
        val label = "WasSuccessful: $wasSuccessful"
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.STUDENT_LOGIN, label)
    }

    private fun openMainView() {
        val intent = ShelvesActivity.newInstance(this)
        // Clears the task, so neither this screen nor what lies beneath it stays on the back
        // stack.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun saveClassroomCode() {
        SharedPreferenceUtil.sharedInstance(applicationContext).setPreference(
            SharedPreferenceUtil.SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE,
            classroom!!.code,
            true
        )
    }

    /* Holders concerning students and profiles. */
    private class StudentLoginViewHolder constructor(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.holder_student, parent, false)
    ) {
        /**
         * Looked up once per holder in init and reused across binds.
         */
        internal var rootView: LinearLayout
        internal var studentName: TextView
        init {
            rootView = itemView.findViewById(R.id.root_view)
            studentName = itemView.findViewById(R.id.student_name)
        }
    }

    /**
     * Declared inner so it reads the activity's students and chosenProfile directly, with no copy
     * of them.
     */
    private inner class Adapter : StableIdAdapter<RecyclerView.ViewHolder>() {
        init {
            setHasStableIds(true)
        }

        /**
         * The stable id is the student id. The duplicate check in onCreate keeps a second guest
         * row with the same id out of the list.
         */
        override fun getId(position: Int): String {
            return students[position].id
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return StudentLoginViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            onBindStudentLoginViewHolder(holder as StudentLoginViewHolder, position)
        }

        private fun onBindStudentLoginViewHolder(holder: StudentLoginViewHolder, position: Int) {
            val student = students[position]
            // The activity handles the click. The Student in the tag tells onClick which row was
            // tapped.
            holder.rootView.setOnClickListener(this@StudentLoginActivity)
            holder.rootView.tag = student
            holder.studentName.text = student.name
            // The chosen look is set on every bind too, so that it follows the chosen student, not
            // a recycled holder, and chosenView is the view that shows that student.
            val isChosen = student.id == chosenProfile
            holder.rootView.setBackgroundColor(ContextCompat.getColor(applicationContext,
                if (isChosen) R.color.colorPrimaryLightTransparent else R.color.white))
            holder.rootView.elevation = ScreenUtil.dpToPixels(if (isChosen) 4 else 0).toFloat()
            if (isChosen) chosenView = holder.rootView

            // Forces wrap_content height on every bind, whatever height the recycled holder had
            // before.
            holder.itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            holder.itemView.postInvalidate()
        }

        override fun getItemCount(): Int {
            return students.size
        }
    }

    /* OnClick listeners concerning students and profiles. */
    override fun onClick(v: View?) {
        // Taps on views whose tag is not a Student are ignored.
        val student : Any? = v?.tag
        if (student is Student) {
            setChosenProfile(v, student.id)
        }
    }

    /**
     * Acts as a toggle. With "a" picked, tapping "a" clears the pick and returns. Tapping "b"
     * instead resets a's row, then paints b's row and stores "b".
     */
    private fun setChosenProfile(view: View?, profileId: String) {
        val wasSameProfileChosen = wasSameProfileChosen(profileId)
        unChooseProfile()
        if (wasSameProfileChosen) {
            return
        }
        view?.elevation = ScreenUtil.dpToPixels(4).toFloat()
        chosenProfile = profileId
        view?.setBackgroundColor(
                ContextCompat.getColor(applicationContext, R.color.colorPrimaryLightTransparent)
        )
        chosenView = view
        toggleLoginButton()
    }

    private fun wasSameProfileChosen(profileId: String): Boolean {
        // Matching is exact and case-sensitive. A null chosenProfile compared with any id gives
        // false.
        return chosenProfile.equals(profileId, false)
    }

    /**
     * Clears the id and repaints the old row white with no elevation. chosenView keeps pointing at
     * that row until a new pick replaces it.
     */
    private fun unChooseProfile() {
        chosenProfile = null
        chosenView?.setBackgroundColor(
                ContextCompat.getColor(applicationContext, R.color.white)
        )
        chosenView?.elevation = ScreenUtil.dpToPixels(0).toFloat()
        toggleLoginButton()
    }

    /**
     * Mirrors the other login screen, but the state comes from the picked profile rather than from
     * text fields.
     */
    private fun toggleLoginButton() {
        if (chosenProfile.isNullOrEmpty()) {
            findViewById<Button>(R.id.login_button).isClickable = false
            findViewById<Button>(R.id.login_button).setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext, R.color.colorAccentLight
                )
            )
        } else {
            findViewById<Button>(R.id.login_button).isClickable = true
            findViewById<Button>(R.id.login_button).setBackgroundColor(
                ContextCompat.getColor(
                    applicationContext, R.color.colorAccent
                )
            )
        }
    }
}
