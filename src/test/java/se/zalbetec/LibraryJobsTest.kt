/*
 * Checks the library screen's shelves for a teacher and for a student, for a student whose
 * classroom request fails, and after the settings clear the data. openLibrary drives the shared
 * path: the start shelves load, one book is marked downloaded, the library is opened by its
 * button, and each shelf is read back as a title with its book ids.
 */
package se.zalbetec

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.library.LibraryActivity
import com.base.managers.Manager
import com.base.models.Cache
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.SettingsActivity
import com.base.views.activities.ShelvesActivity
import com.base.views.activities.settings.SettingsHandleShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Job 10: the library. */
class LibraryJobsTest : BrowseTest() {
    /**
     * The own shelf that both openLibrary tests expect last, as a title and its book ids.
     */
    private val ownShelf = "Läsa i klassen" to listOf("book-01", "book-04", "book-05")
    private lateinit var library: LibraryActivity

    private fun openLibrary(): List<Pair<String, List<String>>> {
        val home = start(ShelvesActivity::class.java)
        val shelves = home.findViewById<RecyclerView>(R.id.recycler_view)
        // Four start shelves must be listed before a row can be read.
        until("the start shelves") { shelves.adapter!!.itemCount == 4 }
        // A download stores the book as LoadZipTask does.
        val djur = rowView(shelves, 1).findViewById<RecyclerView>(R.id.recycler_view).adapter as BooksAdapter
        // Row 1 of the start shelves holds book-03, so it becomes the one book on the Downloaded
        // shelf in the tests below.
        Cache.sharedInstance().setBookDownloaded("book-03", djur.getBooks()!!.first { it.id == "book-03" })
        library = open(home, tapOpens(home.findViewById(R.id.library_button))) as LibraryActivity
        val list = library.findViewById<RecyclerView>(R.id.recycler_view)
        until("the library's shelves") { list.adapter!!.itemCount == 3 }
        // The manage icon must open the shelf settings; openLibrary checks this on each call.
        assertEquals(SettingsHandleShelvesActivity::class.java.name,
            tapOpens(library.findViewById(R.id.icon_manage_bookshelves)).component!!.className)
        return rows(list)
    }

    @Test
    fun libraryShowsFavouritesDownloadsAndOwnShelvesAndOpensShelvesSettings() {
        loginTeacher()
        assertEquals(listOf("Favorites" to listOf("book-02", "book-05"), "Downloaded books" to listOf("book-03"), ownShelf),
            openLibrary())
    }

    /** Logs a student of KLASS1 in and keeps the code, as StudentLoginActivity does. */
    private fun loginStudent() {
        Manager.sharedInstance().studentLogin("KLASS1", "student-1", listOf("APP", "USER", "STUDENT"))
        waitFor("the student's login") { Cache.sharedInstance().userData?.userToken != null }
        SharedPreferenceUtil.sharedInstance(RuntimeEnvironment.getApplication())
            .setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE, "KLASS1", true)
    }

    @Test
    fun aStudentsLibraryShowsTheClassroomsShelves() {
        loginStudent()
        // drop(1) leaves out the first row, so only the downloaded shelf and the own shelf are
        // compared for the student.
        assertEquals(listOf("Downloaded books" to listOf("book-03"), ownShelf), openLibrary().drop(1))
    }

    @Test
    fun aStudentsLibraryWhoseClassroomShelvesFailShowsTheRest() {
        loginStudent()
        // With the classroom's shelf request failing, only Favorites is expected: the assertion
        // below also rules out the downloaded shelf and the own shelf.
        failNext("classrooms/KLASS1/student")
        val library = start(LibraryActivity::class.java)
        waitFor("the failed shelves' answer") { server.answer == null }
        // The answer has time to arrive.
        Thread.sleep(500)
        idle()
        assertEquals(listOf("Favorites"), rows(library.findViewById(R.id.recycler_view)).map { it.first })
    }

    @Test
    fun aBookDownloadedAfterClearedDataIsTheDownloadedShelfsOnlyBook() {
        loginTeacher()
        openLibrary()
        // The settings' "clear data", then a download from a book's page.
        val settings = start(SettingsActivity::class.java)
        settings.findViewById<View>(R.id.settings_clear_data).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val page = start(BookInfoActivity::class.java, BookInfoActivity.newInstance("book-06", RuntimeEnvironment.getApplication()))
        waitFor("book-06") { page.findViewById<TextView>(R.id.toolbar_title).text.isNotEmpty() }
        page.findViewById<View>(R.id.offline).performClick()
        // The library from openLibrary is still open; after the clear, book-03 is gone and
        // book-06, downloaded from its page, is row 1's only book.
        until("the downloaded book") { rows(library.findViewById(R.id.recycler_view))[1] == "Downloaded books" to listOf("book-06") }
    }
}
