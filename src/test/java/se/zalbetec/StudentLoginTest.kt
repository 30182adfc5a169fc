/*
 * Walks the student path: a classroom code on ClassroomActivity opens StudentLoginActivity, whose
 * list starts with the guest and then the classroom's students. Choosing a row enables the login
 * button, which leads to the shelves. enterCode types a code and presses continue. studentList
 * then takes the intent that answer started and starts the list with it, so the two must be called
 * in that order. Row lookups go through the RecyclerView's attached children, not its adapter.
 */
package se.zalbetec

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.models.Cache
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import se.zalbetec.login.ClassroomActivity
import se.zalbetec.login.StudentLoginActivity

/** Job 5: classroom code, the classroom's student list with the guest, and the student login. */
class StudentLoginTest : AppTest() {
    private fun Activity.code() = findViewById<EditText>(R.id.text_input_classroom_code)

    private fun Activity.enterCode(code: String) {
        code().setText(code)
        findViewById<View>(R.id.continue_button).performClick()
    }

    /** Waits for the classroom's answer to open the student list, and starts it. */
    private fun studentList(): Activity {
        val next = startedScreen()
        assertEquals(StudentLoginActivity::class.java.name, next.component!!.className)
        return start(StudentLoginActivity::class.java, next)
    }

    /**
     * Only the rows laid out on screen are children, so an index counts from the first visible
     * row. After scrolling, rows()[1] can be a different student.
     */
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.recycler_view_students).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun Activity.names() = rows().map { it.findViewById<TextView>(R.id.student_name).text.toString() }

    private fun Activity.loginButton() = findViewById<View>(R.id.login_button)

    @Test
    fun studentLogsInWithTheClassroomCode() {
        val classroom = start(ClassroomActivity::class.java)
        // Continue stays unclickable while the code field is empty.
        assertFalse(classroom.findViewById<View>(R.id.continue_button).isClickable)
        classroom.enterCode("KLASS1")
        val students = studentList()
        assertEquals(listOf("Guest", "Alva", "Bruno", "Cleo"), students.names())
        assertFalse(students.loginButton().isClickable)

        // Row 0 is the guest, so row 1 is the first student of the classroom.
        students.rows()[1].performClick()
        assertTrue(students.loginButton().isClickable)
        students.loginButton().performClick()
        assertEquals(ShelvesActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("Alva", Cache.sharedInstance().userData!!.userName)
        // The code is kept for the next time.
        assertEquals("KLASS1", start(ClassroomActivity::class.java).code().text.toString())
    }

    @Test
    fun unknownCodeShowsErrorAndForgetsTheSavedCode() {
        // A student of KLASS1 logs in, which saves the code; back on the code screen, a wrong one.
        val classroom = start(ClassroomActivity::class.java)
        classroom.enterCode("KLASS1")
        studentList().apply { rows()[2].performClick(); loginButton().performClick() }
        // Takes the shelves intent off the queue so that it cannot be mistaken for a later screen.
        startedScreen()

        classroom.enterCode("NOPE")
        waitFor("the toast") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(classroom.getString(R.string.error_no_classroom), ShadowToast.getTextOfLatestToast())
        assertTrue(classroom.findViewById<View>(R.id.continue_button).isClickable)
        // A new code screen starts empty, because the failed code removed the one saved by the
        // login above.
        assertEquals("", start(ClassroomActivity::class.java).code().text.toString())
    }

    @Test
    fun onlyTheChosenStudentLooksChosenWhileALongListScrolls() {
        start(ClassroomActivity::class.java).enterCode("KLASS2")
        val students = studentList()
        val list = students.findViewById<RecyclerView>(R.id.recycler_view_students)
        val chosenColor = students.getColor(R.color.colorPrimaryLightTransparent)
        // A row counts as chosen only when it has both the chosen colour and a raised elevation.
        // Every row's background has to be a ColorDrawable for the cast to hold.
        fun chosen() = students.rows().filter { (it.background as ColorDrawable).color == chosenColor && it.elevation > 0 }
            .map { it.findViewById<TextView>(R.id.student_name).text.toString() }

        students.rows()[1].performClick()
        assertEquals(listOf("Dag"), chosen())
        // Scrolled row by row to the end and back, the rows' holders are used for other students.
        val step = list.getChildAt(0).height
        // The list moves twelve one-row steps down and twelve up. After each step, any highlighted
        // row must still be Dag, so a holder rebound to another student must drop the highlight.
        for (dy in List(12) { step } + List(12) { -step }) {
            list.scrollBy(0, dy)
            assertTrue(chosen().all { it == "Dag" })
        }
        assertEquals(listOf("Dag"), chosen())
        students.rows()[2].performClick()
        assertEquals(listOf("Ebba"), chosen())
    }

    @Test
    fun recreatedStudentListShowsTheGuestOnceAndTheGuestLogsIn() {
        start(ClassroomActivity::class.java).enterCode("KLASS1")
        studentList()
        // A new screen over the same cached classroom (as after a rotation).
        val students = start(StudentLoginActivity::class.java)
        assertEquals(listOf("Guest", "Alva", "Bruno", "Cleo"), students.names())

        // Tapping the chosen row again clears the choice.
        val guest = students.rows()[0]
        guest.performClick()
        guest.performClick()
        assertFalse(students.loginButton().isClickable)
        // A third tap chooses the guest again and enables the login once more.
        guest.performClick()
        students.loginButton().performClick()
        assertEquals(ShelvesActivity::class.java.name, startedScreen().component!!.className)
        assertEquals("Guest", Cache.sharedInstance().userData!!.userName)
    }
}
