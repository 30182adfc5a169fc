package se.zalbetec

import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.search.SearchActivity
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** Job 9: search. */
class SearchJobsTest : BrowseTest() {
    private fun SearchActivity.search(word: String) {
        findViewById<EditText>(R.id.search_field).setText(word)
        findViewById<View>(R.id.icon_search).performClick()
    }

    @Test
    fun aTitleWordFindsBooksMoreByCursorAndAWordWithoutMatchShowsNoResults() {
        loginTeacher()
        val home = start(ShelvesActivity::class.java)
        val search = open(home, tapOpens(home.findViewById(R.id.search))) as SearchActivity
        val categories = search.findViewById<RecyclerView>(R.id.categories_recycler_view)
        until("the categories") { categories.adapter?.itemCount == 2 }

        val hits = search.findViewById<RecyclerView>(R.id.recycler_view)
        search.search("sagan")
        // Ten hits, and the eleventh by the cursor once the list's end is in view.
        until("the hits") { hits.visibility == View.VISIBLE && hits.adapter!!.itemCount >= 10 }
        until("the hits after the cursor") {
            hits.scrollToPosition(hits.adapter!!.itemCount - 1)
            hits.adapter!!.itemCount == 11
        }
        val book = tapOpens(cover(hits, 0))
        assertEquals(BookInfoActivity::class.java.name, book.component!!.className)
        assertEquals("book-01", book.getStringExtra("book_id"))

        search.findViewById<View>(R.id.clear_search_field).performClick()
        search.search("zzz")
        until("no results") { search.findViewById<View>(R.id.no_results).visibility == View.VISIBLE }
        assertEquals(0, hits.adapter!!.itemCount)
    }

    @Test
    fun aSearchTheServiceFailsShowsTheErrorForTheFirstPageAndForTheNext() {
        loginTeacher()
        val search = start(SearchActivity::class.java)
        val error = search.getString(R.string.search_error)
        server.failures["POST search/books"] = 500
        search.search("sagan")
        until("the error") { ShadowToast.getTextOfLatestToast() == error }
        assertEquals(View.GONE, search.findViewById<View>(R.id.no_results).visibility)

        val hits = search.findViewById<RecyclerView>(R.id.recycler_view)
        search.search("sagan")
        // The first page is served meanwhile; the next is asked for once its answer is handled.
        Thread.sleep(500)
        server.failures["POST search/books"] = 500
        until("the next page's error") {
            hits.scrollToPosition(hits.adapter!!.itemCount - 1)
            ShadowToast.shownToastCount() == 2
        }
    }
}
