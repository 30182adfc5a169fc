/*
 * Checks the categories list and a category's page of tag shelves against the test server,
 * including paging and replies that arrive out of order. Tests move between screens with tapOpens
 * and open from BrowseTest. Some override server.answer to add pages, count the offsets asked for,
 * hold one reply on a latch or fail another with a 500. Several tests step the main looper by hand
 * or sleep in real time, so background replies land in a chosen order before the next frame.
 */
package se.zalbetec

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.search.SearchActivity
import com.base.views.activities.CategoriesActivity
import com.base.views.activities.CategoryDetailsActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Job 8: categories and a category's shelves. */
class CategoriesJobsTest : BrowseTest() {
    /**
     * Scrolls each row into view first, because a holder exists only for laid-out rows.
     */
    private fun names(list: RecyclerView) = (0 until list.adapter!!.itemCount).map {
        list.scrollToPosition(it)
        frame()
        list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.title).text.toString()
    }

    @Test
    fun categoriesListAndACategoryShowsOneShelfPerTag() {
        loginTeacher()
        val home = start(ShelvesActivity::class.java)
        val categories = open(home, tapOpens(home.findViewById(R.id.category_button))) as CategoriesActivity
        val list = categories.findViewById<RecyclerView>(R.id.recycler_view)
        // The service gives two categories before any paging.
        until("the categories") { list.adapter?.itemCount == 2 }
        assertEquals(listOf("Djur och natur", "Klassiker"), names(list))

        val details = open(categories, tapOpens(list.findViewHolderForAdapterPosition(0)!!.itemView)) as CategoryDetailsActivity
        assertEquals("Djur och natur", details.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val shelves = details.findViewById<RecyclerView>(R.id.recycler_view)
        until("a shelf per tag") { shelves.adapter!!.itemCount == 2 }
        val shown = rows(shelves)
        assertEquals(listOf("Djur", "Natur"), shown.map { it.first })
        // Ten books on the djur shelf and five on the natur shelf.
        assertEquals(listOf(10, 5), shown.map { it.second.size })
        val grid = tapOpens(rowView(shelves, 1).findViewById(R.id.txtTitle))
        assertEquals(GridActivity::class.java.name, grid.component!!.className)
        // The grid gets the tapped shelf's tag, natur, in its VALUE extra.
        assertEquals("natur", grid.getStringExtra("VALUE"))
    }

    @Test
    fun aShelfPageLoadingWhileTheNextTagIsAskedForKeepsTheTagChainGoing() {
        loginTeacher()
        val details = start(CategoryDetailsActivity::class.java,
            CategoryDetailsActivity.newInstance(RuntimeEnvironment.getApplication(), "category-1", "Djur och natur"))
        val shelves = details.findViewById<RecyclerView>(R.id.recycler_view)
        // The djur shelf arrives and natur is asked for; natur's answer waits on the main thread.
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        while (shelves.adapter!!.itemCount == 0 && System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
        }
        // A real-time pause so natur's request is sent and its answer is queued on the main
        // thread.
        Thread.sleep(300)
        // Before it is handled, djur is laid out and scrolled to its end: its next page is asked for.
        val root = details.window.decorView
        // Measures and lays out the root by hand at its current size, so djur's row has holders
        // that can scroll.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        val djur = shelves.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling djur's row to its end asks for its next page while natur's reply is still
        // waiting.
        djur.scrollBy(100_000, 0)
        Thread.sleep(300)
        // Both must finish: natur's shelf is added and djur grows from 10 to 11 books.
        until("natur's shelf and djur's next page") { shelves.adapter!!.itemCount == 2 && books(rowView(shelves, 0)).size == 11 }
        assertEquals(listOf("Djur", "Natur"), rows(shelves).map { it.first })
    }

    @Test
    fun eachCategoryPageIsAskedForOnce() {
        // After the service's two categories, two pages of one.
        val asked = ArrayList<String>()
        // Records each offset asked of categories; offsets 2 and 3 add one category each, and any
        // other request gets null.
        server.answer = { path, q ->
            if (path == "categories") synchronized(asked) { asked.add(q["offset"]!!) }
            when (path + "@" + q["offset"]) {
                "categories@2" -> 200 to """[{"_id":"category-3","name":"C3"}]"""
                "categories@3" -> 200 to """[{"_id":"category-4","name":"C4"}]"""
                else -> null
            }
        }
        loginTeacher()
        for ((cls, id) in listOf(CategoriesActivity::class.java to R.id.recycler_view,
                SearchActivity::class.java to R.id.categories_recycler_view)) {
            synchronized(asked) { asked.clear() }
            // The list's end is in view, so each page laid out asks for the next one.
            val list = start(cls).findViewById<RecyclerView>(id)
            // Offset 4 is asked once the fourth category is laid out.
            until("the end") { synchronized(asked) { "4" in asked } }
            repeat(10) { Thread.sleep(20); frame() }
            // Each offset is asked once, moving on by the number of categories received: 0, then
            // 2, 3 and 4.
            assertEquals(listOf("0", "2", "3", "4"), synchronized(asked) { asked.toList() })
            assertEquals(listOf("Djur och natur", "Klassiker", "C3", "C4"), names(list))
        }
    }

    @Test
    fun aScreenComingBackListsEachCategoryOnce() {
        loginTeacher()
        // The screens are not drawn, so no scroll listener moves the offset on: a request on
        // resume would ask for the listed page again.
        for ((cls, id) in listOf(CategoriesActivity::class.java to R.id.recycler_view,
                SearchActivity::class.java to R.id.categories_recycler_view)) {
            // Built with a controller, so the same activity can be paused and resumed.
            val screen = Robolectric.buildActivity(cls).create().start().resume()
            val list = screen.get().findViewById<RecyclerView>(id)
            waitFor("the categories") { list.adapter?.itemCount == 2 }
            // A pause and resume must not list the two categories again.
            screen.pause().resume()
            Thread.sleep(300)
            idle()
            assertEquals(2, list.adapter!!.itemCount)
            // Destroyed so the next loop's screen runs alone.
            screen.pause().stop().destroy()
        }
    }

    @Test
    fun aShelfPageAnsweredBeforeTheNextTagIsAddedAndAFailedPageAddsNothing() {
        val natur = CountDownLatch(1)
        var failed = false
        server.answer = { path, q ->
            when {
                // Blocks natur's request on its server thread for up to 10 s until the latch
                // opens, then gives it the default answer.
                path == "tags/books/natur" -> { natur.await(10, TimeUnit.SECONDS); null }
                // djur's page at offset 11 fails with 500 and sets the flag.
                path == "tags/books/djur" && q["offset"] == "11" -> { failed = true; 500 to "" }
                else -> null
            }
        }
        loginTeacher()
        val details = start(CategoryDetailsActivity::class.java,
            CategoryDetailsActivity.newInstance(RuntimeEnvironment.getApplication(), "category-1", "Djur och natur"))
        val shelves = details.findViewById<RecyclerView>(R.id.recycler_view)
        until("djur's shelf") { shelves.adapter!!.itemCount == 1 }
        // natur is held back while djur's next page comes; then djur's page after that fails.
        fun scrollDjur() = rowView(shelves, 0).findViewById<RecyclerView>(R.id.recycler_view).run { scrollBy(-200, 0); scrollBy(100_000, 0) }
        until("djur's next page") { scrollDjur(); books(rowView(shelves, 0)).size == 11 }
        // natur's shelf is released only after djur's next page is in.
        natur.countDown()
        until("natur's shelf") { shelves.adapter!!.itemCount == 2 }
        until("djur's failed page") { scrollDjur(); failed }
        repeat(10) { Thread.sleep(20); frame() }
        assertEquals(listOf("Djur", "Natur"), rows(shelves).map { it.first })
        // The failed page leaves djur at 11 books.
        assertEquals(11, books(rowView(shelves, 0)).size)
    }
}
