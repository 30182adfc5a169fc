package se.zalbetec

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.search.SearchActivity
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.ShelvesActivity
import com.base.views.holder.BookViewHolder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config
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

        // Changing the words clears the list; the new hits stay once they come.
        search.search("sagan om")
        until("the new hits") { hits.visibility == View.VISIBLE && hits.adapter!!.itemCount >= 10 }
        idleFor(600)
        assertEquals(View.VISIBLE, hits.visibility)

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
        failNext("search/books")
        search.search("sagan")
        until("the error") { ShadowToast.getTextOfLatestToast() == error }
        assertEquals(View.GONE, search.findViewById<View>(R.id.no_results).visibility)

        val hits = search.findViewById<RecyclerView>(R.id.recycler_view)
        search.search("sagan")
        // The first page is served meanwhile; the next is asked for once its answer is handled.
        Thread.sleep(500)
        failNext("search/books")
        until("the next page's error") {
            hits.scrollToPosition(hits.adapter!!.itemCount - 1)
            ShadowToast.shownToastCount() == 2
        }
    }

    @Test
    // Low, so that scrolling passes holders on to other hits.
    @Config(qualifiers = "h250dp")
    fun hitsBoundAgainShowOnlyTheirOwnCoverAndBadgesAndAPageWithoutHitsAddsNone() {
        var last = false
        server.answer = { _, q ->
            when (q["page[after]"]) {
                // The eleventh hit is one that the app leaves out (not supported); then no hits.
                "after-10" -> 200 to """{"data":[{"id":"c1c5d61a068f4df1aae8b3955803e764","title":"x"}],"cursor":"after-11"}"""
                "after-11" -> { last = true; 200 to """{"data":null}""" }
                else -> null
            }
        }
        loginTeacher()
        val search = start(SearchActivity::class.java)
        val hits = search.findViewById<RecyclerView>(R.id.recycler_view)
        search.search("sagan")
        until("the hits") { hits.visibility == View.VISIBLE && hits.adapter!!.itemCount == 10 }
        frame()
        // The covers load while memory runs short.
        System.gc()
        val first = hits.findViewHolderForAdapterPosition(0)!!.itemView
        until("the first cover") { idleFor(100); (first.findViewById<ImageView>(R.id.imgCover)).drawable != null }
        // Down to the end once book-08's cover is there, then up again.
        until("the page without hits") { hits.scrollBy(0, 100_000); last }
        repeat(10) { Thread.sleep(20); frame() }
        assertEquals(11, hits.adapter!!.itemCount)
        val holders = { (0 until hits.childCount).map { hits.getChildViewHolder(hits.getChildAt(it)) as BookViewHolder } }
        assertEquals(View.GONE, holders().first { it.adapterPosition == 10 }.container.visibility)
        until("book-08's cover") { idleFor(100); holders().first { it.adapterPosition == 6 }.cover.drawable != null }
        hits.scrollBy(0, -100_000)
        frame()
        // Sound: book-01, book-02 and book-08 (positions 0, 1 and 6); more languages: book-02.
        for (holder in holders()) {
            val at = holder.adapterPosition
            if (at !in listOf(0, 1, 6)) assertEquals("sound at $at", View.GONE, holder.iconBookSound.visibility)
            if (at != 1) assertEquals("languages at $at", View.GONE, holder.iconMultiLang.visibility)
        }
    }
}
