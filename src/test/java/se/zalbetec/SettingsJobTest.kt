/*
 * Drives the settings screens the way a user would, through clicks, dialogs and typed text, and
 * checks the results in the views, in the app's Manager and Cache singletons, in files on the
 * storage and on the stub server. Most tests first log in a teacher and open the settings through
 * the shelves' menu, then reach each settings row with a click followed by startNext. A click that
 * opens a confirmation dialog must be followed by confirm before the next step. The singletons,
 * the epubs folder and any server.answer set by a test are shared by the screens a test opens.
 */
package se.zalbetec

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import com.base.R
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.managers.Manager
import com.base.models.Cache
import com.base.views.activities.SettingsActivity
import com.base.views.activities.ShelvesActivity
import com.base.views.activities.settings.SettingsHandleReadingActivity
import com.base.views.activities.settings.SettingsLicenseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import se.zalbetec.login.LoginZalbetecActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date

/** Job 13: settings, reached from the shelves' menu by a logged-in teacher. */
class SettingsJobTest : AppTest() {
    /**
     * Returns the text as a String, so it can be compared with string literals and put into lists
     * of expected values.
     */
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** Confirms the androidx dialog that the last click opened. */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets the main looper run the positive button's handler, so the test's next assertion
        // sees what the confirmation did.
        idle()
    }

    /** Opens a settings row and returns the screen it starts. */
    private fun open(settings: Activity, row: Int): Activity {
        // The click only asks for the screen; startNext then gives the test the activity that the
        // click started.
        click(settings, row)
        return startNext()
    }

    private fun openSettings(): Activity {
        // The settings show the logged-in user, so the login has to happen before the shelves
        // open.
        loginTeacher()
        val shelves = start(ShelvesActivity::class.java)
        // The menu reacts to a press held for TOUCH_TIME, not to a click.
        shelves.findViewById<View>(R.id.menu).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Lets the main looper handle the press, so that the menu has started the settings before
        // startNext looks for it.
        idle()
        // Returns the new screen and also checks that the menu opened the settings and not some
        // other screen.
        return startNext().also { assertTrue(it is SettingsActivity) }
    }

    @Test
    fun settingsShowTheTeacherKeepReadingStateAndLogOut() {
        val settings = openSettings()
        // The username field on the settings screen shows the account's e-mail address, while the
        // profile screen shows the short user name in its own field.
        assertEquals("larare@ekskolan.example", text(settings, R.id.username))
        // The arrow appears only once the profile data has arrived, so the test waits for it; a
        // student never gets it, as the last tests show.
        waitFor("the profile row") { settings.findViewById<View>(R.id.icon_arrow_profile).visibility == View.VISIBLE }

        val profile = open(settings, R.id.settings_profile)
        waitFor("the teacher's data") { profile.findViewById<View>(R.id.municipality).visibility == View.VISIBLE }
        // The expected date is formatted in the test machine's time zone with the same pattern, so
        // the check does not depend on where the test runs.
        val created = SimpleDateFormat("yyyy-MM-dd").format(Date(1577836800000))
        assertEquals(listOf("Lena Lind", "larare", "larare@ekskolan.example", created, "Ekskolan", "Stubbköping"),
            listOf(R.id.name, R.id.username, R.id.email, R.id.account_created, R.id.school, R.id.municipality).map { text(profile, it) })

        // Sound off is kept: the reading screen opened again shows both switches off.
        click(open(settings, R.id.settings_reading), R.id.settings_sound_container)
        // One click on the sound row is enough to store SOUND_DISABLED in the Manager.
        assertEquals(SoundAndPageFlipStateEnum.SOUND_DISABLED, Manager.sharedInstance().stateForSoundAndPageFlip)
        val reading = open(settings, R.id.settings_reading)
        assertFalse(reading.findViewById<SwitchCompat>(R.id.settings_sound_switch).isChecked)
        assertFalse(reading.findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).isChecked)

        val about = open(settings, R.id.settings_about)
        // The Android version and device name are read from Build when the test runs, so they
        // match whatever Robolectric reports.
        assertEquals(listOf("1.0 (1)", Build.VERSION.RELEASE, Build.MANUFACTURER + " " + Build.MODEL),
            listOf(R.id.settings_about_version, R.id.settings_about_android_version, R.id.settings_about_phone_info).map { text(about, it) })
        assertTrue(open(settings, R.id.settings_license) is SettingsLicenseActivity)

        // The token is read before logging out, because the logout clears the user data, as the
        // next assertion shows.
        val token = Cache.sharedInstance().userData!!.userToken
        click(settings, R.id.settings_logout)
        confirm()
        assertNull(Cache.sharedInstance().userData)
        val splash = startNext()
        assertTrue(splash is SplashZalbetecActivity)
        // The session is ended on the service too.
        waitFor("the logout") {
            (URL(server.baseUrl + "users/me?sessionId=$token").openConnection() as HttpURLConnection).responseCode == 401
        }
        // Gives the splash screen's delayed step time to run before the login page is looked for.
        idleFor(1500)
        // runCatching turns any exception thrown by startNext, for example while nothing new has
        // started yet, into false, so waitFor keeps polling.
        waitFor("the login page") { runCatching { startNext() is LoginZalbetecActivity }.getOrDefault(false) }
    }

    @Test
    fun myShelvesCreateDeleteAndRemoveABook() {
        val settings = openSettings()
        val shelves = open(settings, R.id.settings_handle_shelves)
        val list = shelves.findViewById<LinearLayout>(R.id.settings_users_shelves_list)
        // The teacher starts with exactly one shelf.
        waitFor("the shelves") { list.childCount == 1 }
        // The shelf name is shown with a capital first letter: the stored "läsa i klassen" appears
        // as "Läsa i klassen", and the typed "sagor" below becomes "Sagor".
        assertEquals("Läsa i klassen", text(shelves, R.id.row_settings_shelf_name))

        val create = open(shelves, R.id.create_new_shelf_button)
        // The time a user takes to type: the new screen's own shelf list arrives meanwhile.
        Thread.sleep(300)
        // Runs the answers that arrived during the sleep before the name is typed.
        idle()
        create.findViewById<EditText>(R.id.text_input_name_shelf).setText("sagor")
        click(create, R.id.save_button)
        waitFor("the new shelf") { list.childCount == 2 }
        // A successful save closes the create screen.
        assertTrue(create.isFinishing)
        assertEquals("Sagor", list.getChildAt(1).findViewById<TextView>(R.id.row_settings_shelf_name).text)

        list.getChildAt(1).findViewById<View>(R.id.settings_remove_button).performClick()
        confirm()
        waitFor("the deletion") { list.childCount == 1 }

        list.getChildAt(0).performClick()
        val books = startNext()
        val bookList = books.findViewById<LinearLayout>(R.id.settings_books_list)
        // The shelf opened here holds three books.
        assertEquals(3, bookList.childCount)
        bookList.getChildAt(0).findViewById<View>(R.id.settings_remove_button).performClick()
        confirm()
        waitFor("the removal") { bookList.childCount == 2 }
        // The service agrees: the shelf opened again holds two books.
        list.getChildAt(0).performClick()
        // Opening the shelf again shows what the service now holds: three books minus the one
        // removed.
        assertEquals(3 - 1, startNext().findViewById<LinearLayout>(R.id.settings_books_list).childCount)
    }

    /**
     * The folder where the app keeps downloaded books, under the app's files directory.
     */
    private val epubs = File(appFiles, "files/epubs")

    /** Books 03 and 06 lie on the storage, and the settings are open. */
    private fun settingsWithTwoOfflineBooks(): Activity {
        // mkdirs creates the whole path, so the files below can be written on a fresh storage.
        epubs.mkdirs()
        // The book id in the file name ties the file to book-03; the tests look at these files
        // only by name.
        File(epubs, "epub-book-03.zip").writeText("zip")
        File(epubs, "epub-book-06.zip").writeText("zip")
        val settings = openSettings()
        // What the app's start does with books it finds on the storage.
        Manager.sharedInstance().checkForDownloadedBooksInMemory()
        return settings
    }

    @Test
    fun offlineBooksListAndDeleteThenClearData() {
        val settings = settingsWithTwoOfflineBooks()

        val offline = open(settings, R.id.settings_downloaded_books)
        val list = offline.findViewById<LinearLayout>(R.id.settings_books_list)
        // Both files on the storage are listed once each book's details have arrived.
        waitFor("the offline books") { list.childCount == 2 }
        val titles = (0 until 2).map { list.getChildAt(it).findViewById<TextView>(R.id.offline_book_title).text.toString() }
        // Compared as a set, because the rows need not come in the order the files were written.
        assertEquals(setOf("Sagan om ugglan", "Sagan om älgen"), titles.toSet())
        assertEquals(View.GONE, offline.findViewById<View>(R.id.no_books_message).visibility)
        // indexOf finds the row of book-03 in whichever position it came.
        list.getChildAt(titles.indexOf("Sagan om ugglan")).findViewById<View>(R.id.settings_remove_button).performClick()
        confirm()
        // The row is gone right after the confirmation, with no waiting.
        assertEquals(1, list.childCount)
        assertFalse(File(epubs, "epub-book-03.zip").exists())
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-03"))

        click(settings, R.id.settings_clear_data)
        confirm()
        assertEquals(settings.getString(R.string.settings_data_was_deleted), ShadowToast.getTextOfLatestToast())
        // Clearing the data removes the whole epubs folder, not just the files inside it.
        assertFalse(epubs.exists())
    }

    @Test
    fun offlineBooksWaitForEveryAnswerAndShowTheBooksThatCame() {
        val settings = settingsWithTwoOfflineBooks()
        // The service no longer has book-06.
        failNext("books/book-06", 404)

        val offline = open(settings, R.id.settings_downloaded_books)
        // Before the answers nothing is reported: no "no books" message meanwhile.
        assertEquals(View.GONE, offline.findViewById<View>(R.id.no_books_message).visibility)
        val list = offline.findViewById<LinearLayout>(R.id.settings_books_list)
        // Only book-03 answers, so one row is shown and book-06 is left out without an error.
        waitFor("the book that came") { list.childCount == 1 }
        assertEquals("Sagan om ugglan", list.getChildAt(0).findViewById<TextView>(R.id.offline_book_title).text.toString())
    }

    @Test
    fun readingSwitchesStoreTheThreeStates() {
        loginTeacher()
        val reading = start(SettingsHandleReadingActivity::class.java)
        // A lambda, so each call reads the state as it is at that moment.
        val state = { Manager.sharedInstance().stateForSoundAndPageFlip }
        // Traced: page flip off gives MANUAL_PAGE_FLIP, then sound off gives SOUND_DISABLED, page
        // flip on leaves SOUND_DISABLED, and sound on then gives AUTOMATIC_PAGE_FLIP.
        click(reading, R.id.settings_automatic_pageflip_container)
        assertEquals(SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP, state())
        click(reading, R.id.settings_sound_container)
        assertEquals(SoundAndPageFlipStateEnum.SOUND_DISABLED, state())
        // Page flip turned on while the sound is off is kept only once the sound is on again.
        click(reading, R.id.settings_automatic_pageflip_container)
        assertEquals(SoundAndPageFlipStateEnum.SOUND_DISABLED, state())
        click(reading, R.id.settings_sound_container)
        assertEquals(SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP, state())
    }

    @Test
    fun aStudentGetsNoProfileRow() {
        // A student login with a class code, a student name and the roles; it finishes
        // asynchronously, so the test waits for the token.
        Manager.sharedInstance().studentLogin("KLASS1", "student-1", listOf("APP", "USER", "STUDENT"))
        waitFor("the student login") { Cache.sharedInstance().userData?.userToken != null }
        val settings = start(SettingsActivity::class.java)
        // The answer of /users/me has time to arrive.
        Thread.sleep(500)
        idle()
        // Unlike the teacher's, the arrow stays hidden even after the answer has had time to
        // arrive.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.icon_arrow_profile).visibility)
        click(settings, R.id.settings_profile)
        // A click on the profile row starts no screen at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun shelvesWithoutATitleAreListedWithAnEmptyName() {
        // Only bookshelf/all is answered here; returning null for other paths leaves them to the
        // server's usual answers.
        server.answer = { path, _ ->
            if (path == "bookshelf/all") 200 to """{"list":[{"_id":"s1","title":""},{"_id":"s2"},{"_id":"shelf-1","title":"läsa i klassen"}]}""" else null
        }
        val shelves = open(openSettings(), R.id.settings_handle_shelves)
        val list = shelves.findViewById<LinearLayout>(R.id.settings_users_shelves_list)
        waitFor("the shelves") { list.childCount == 3 }
        // An empty title and a missing title both give an empty name, while the third shelf still
        // gets its capital letter.
        assertEquals(listOf("", "", "Läsa i klassen"),
            (0 until 3).map { list.getChildAt(it).findViewById<TextView>(R.id.row_settings_shelf_name).text.toString() })
    }

    @Test
    fun offlineBooksReloadedAfterAnErrorLeaveNoErrorView() {
        epubs.mkdirs()
        File(epubs, "epub-book-03.zip").writeText("zip")
        // The book's details first come back unreadable.
        var broken = true
        // An empty body with status 200 while broken is true; other paths and later requests get
        // the usual answers.
        server.answer = { path, _ -> if (path == "books/book-03" && broken) 200 to "" else null }
        val settings = openSettings()
        Manager.sharedInstance().checkForDownloadedBooksInMemory()
        val offline = open(settings, R.id.settings_downloaded_books)
        val error = offline.findViewById<View>(R.id.error_reload_container)
        waitFor("the error view") { error.visibility == View.VISIBLE }
        // Switched before the click, so the reload gets readable details.
        broken = false
        click(offline, R.id.error_reload_button)
        val list = offline.findViewById<LinearLayout>(R.id.settings_books_list)
        waitFor("the offline book") { list.childCount == 1 }
        // A successful reload hides the error view again instead of showing it together with the
        // list.
        assertEquals(View.GONE, error.visibility)
    }
}
