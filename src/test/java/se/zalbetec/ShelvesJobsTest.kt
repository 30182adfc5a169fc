/*
 * Tests the shelves home: a vertical list of shelf rows, each with its own horizontal list of
 * covers, loaded page by page from the stub server, with buttons that lead to search, categories,
 * library and settings. The tests scroll the lists so that the next pages load, and tap covers,
 * titles and buttons to check which screen each would start. Offline, the home shows the stored
 * first page of shelves, or an offline view with a reload button when nothing readable is stored.
 * The network state, server.answer and the stored page are shared by the screens a test starts, so
 * the order of steps within each test matters.
 */
package se.zalbetec

import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.helpers.SnappyDBHelper
import com.base.library.LibraryActivity
import com.base.managers.HistoryManager
import com.base.models.Cache
import com.base.models.bookshelf.Shelf
import com.base.search.SearchActivity
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.CategoriesActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.SettingsActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Job 6: the shelves home. */
class ShelvesJobsTest : BrowseTest() {
    /**
     * The outer list whose rows are the shelves.
     */
    private fun ShelvesActivity.list() = findViewById<RecyclerView>(R.id.recycler_view)

    @Test
    fun startShelvesPageDownAndSidewaysAndOpenTheirScreens() {
        loginTeacher()
        val home = start(ShelvesActivity::class.java)
        val list = home.list()
        // The first page (favourites, left out, history and djur) leaves the list's end in view,
        // so the scroll listener asks for the next one (klassiker and natur).
        until("the second page of shelves") { list.adapter!!.itemCount == 4 }
        // Each row is read as a pair of shelf title and book ids, used below through first and
        // second.
        val shown = rows(list)
        // The two pages give four rows: two from the first page and two from the second.
        assertEquals(listOf("Last read", "Djur", "Klassiker", "Natur"), shown.map { it.first })
        assertEquals(listOf("book-01", "book-04"), shown[0].second)
        // The djur row starts with ten books; scrolling to the tenth (position 9) loads one more,
        // so the row ends with eleven and book-12 comes last.
        assertEquals(10, shown[1].second.size)
        val firstCover = cover(rowView(list, 1).findViewById(R.id.recycler_view), 0) as ImageView
        until("a cover") { firstCover.drawable != null }

        val djur = rowView(list, 1).findViewById<RecyclerView>(R.id.recycler_view)
        djur.scrollToPosition(9)
        until("djur's next books") { djur.adapter!!.itemCount == 11 }
        assertEquals("book-12", books(rowView(list, 1)).last())

        val book = tapOpens(cover(rowView(list, 1).findViewById(R.id.recycler_view), 10))
        assertEquals(BookInfoActivity::class.java.name, book.component!!.className)
        // Tapping a cover also sets the book that the book screen is to show.
        assertEquals("book-12", Cache.sharedInstance().bookToShow!!.id)
        // A book read (the reader puts it in the history) comes first on the history shelf.
        HistoryManager.get().insertBook(Cache.sharedInstance().bookToShow)
        idle()
        // The history row, first in the list, now starts with the book just inserted.
        assertEquals("book-12", books(rowView(list, 0)).first())
        val grid = tapOpens(rowView(list, 1).findViewById(R.id.txtTitle))
        assertEquals(GridActivity::class.java.name, grid.component!!.className)
        // The grid gets the whole shelf as a Parcelable extra named SHELF.
        assertEquals("djur", grid.getParcelableExtra<Shelf>("SHELF")!!.id)

        // tapOpens returns the intent a tap started, so each button's target screen is checked
        // without the screen being run.
        assertEquals(SearchActivity::class.java.name, tapOpens(home.findViewById(R.id.search)).component!!.className)
        assertEquals(CategoriesActivity::class.java.name, tapOpens(home.findViewById(R.id.category_button)).component!!.className)
        assertEquals(LibraryActivity::class.java.name, tapOpens(home.findViewById(R.id.library_button)).component!!.className)
        // The menu opens the settings on touch-down.
        home.findViewById<View>(R.id.menu).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        idle()
        // After idle, the settings' intent is the next one recorded by the application's shadow.
        val settings = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
    }

    @Test
    fun offlineShowsTheStoredFirstPageElseTheOfflineViewWhoseReloadLoadsAgain() {
        // The shadow lets the test switch the network off and on.
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // The real network info is kept so that going online again can put it back.
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        loginTeacher()
        // Offline, nothing stored: the offline view.
        connectivity.setActiveNetworkInfo(null)
        val home = start(ShelvesActivity::class.java)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.offline_reload_container).visibility)
        // Online again: reloading loads the shelves.
        connectivity.setActiveNetworkInfo(network)
        home.findViewById<View>(R.id.offline_reload_button).performClick()
        until("the shelves") { home.list().adapter!!.itemCount == 4 }
        assertEquals(View.GONE, home.findViewById<View>(R.id.offline_reload_container).visibility)
        // The first home is destroyed, so the next start is a new screen that has to read the
        // stored page.
        controllerOf(home).pause().stop().destroy()
        // Offline with the first page stored: it shows.
        connectivity.setActiveNetworkInfo(null)
        val offline = start(ShelvesActivity::class.java)
        // Only the first page was stored, so offline the home shows two rows and not the four it
        // had online.
        until("the stored shelves") { offline.list().adapter!!.itemCount == 2 }
        assertEquals(listOf("Last read", "Djur"), rows(offline.list()).map { it.first })
        assertEquals(View.GONE, offline.findViewById<View>(R.id.offline_reload_container).visibility)
    }

    @Test
    fun offlineWithACutOffStoredPageShowsTheOfflineView() {
        loginTeacher()
        // A first page whose storing was cut off.
        SnappyDBHelper.saveCachePaginatedShelves("""[{"id":"djur","title":"Dj""")
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val home = start(ShelvesActivity::class.java)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.offline_reload_container).visibility)
    }

    @Test
    fun anEmptyFirstPageShowsNoShelvesAndAfterClearedDataTheFirstPageLoadsAndIsStoredAgain() {
        var empty = true
        // The first request for the first page gets an empty list and flips empty, so later
        // requests get the usual four shelves.
        server.answer = { path, _ -> if (path == "client/paginated" && empty) { empty = false; 200 to "[]" } else null }
        loginTeacher()
        val first = start(ShelvesActivity::class.java)
        until("the empty page") { !empty }
        // Gives the looper a few frames to handle the empty answer before the count is checked.
        repeat(10) { Thread.sleep(20); frame() }
        assertEquals(0, first.list().adapter!!.itemCount)
        // The empty home is finished so the next start is a new screen that loads the page again.
        stop(first, finished = true)

        val home = start(ShelvesActivity::class.java)
        until("the start shelves") { home.list().adapter!!.itemCount == 4 }
        val settings = open(home, Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java))
        settings.findViewById<View>(R.id.settings_clear_data).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        stop(settings, finished = true)
        // Restarting and resuming the home after the data was cleared makes it load the shelves
        // again.
        controllerOf(home).restart().resume()
        until("the shelves again") { home.list().adapter!!.itemCount == 4 }
        // Offline, the first page stored again shows.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val offline = start(ShelvesActivity::class.java)
        // The page loaded after the clear was stored again, so the new home can show it offline.
        until("the stored shelves") { offline.list().adapter!!.itemCount == 2 }
    }
}
