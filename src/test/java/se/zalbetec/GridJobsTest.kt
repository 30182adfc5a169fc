package se.zalbetec

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job 7: the grid of a shelf or a tag. */
class GridJobsTest : BrowseTest() {
    /** Scrolls the grid to its end until it holds [count] books. */
    private fun scrollUntil(grid: RecyclerView, count: Int) = until("$count books in the grid") {
        grid.scrollToPosition(grid.adapter!!.itemCount - 1)
        grid.adapter!!.itemCount == count
    }

    @Test
    fun gridShowsAllBooksOfAShelfOrATagMoreByScrolling() {
        loginTeacher()
        val home = start(ShelvesActivity::class.java)
        val shelves = home.findViewById<RecyclerView>(R.id.recycler_view)
        until("the start shelves") { shelves.adapter!!.itemCount == 4 }
        // A shelf's grid: djur's first 10 books, its 11th by scrolling.
        val grid = open(home, tapOpens(rowView(shelves, 1).findViewById(R.id.txtTitle))) as GridActivity
        assertEquals("Djur", grid.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val books = grid.findViewById<RecyclerView>(R.id.recycler_view)
        scrollUntil(books, 11)
        assertEquals((1..12).filter { it != 5 }.map { "book-%02d".format(it) },
            (books.adapter as BooksAdapter).getBooks()!!.map { it.id })

        // A tag's grid from the book page's shelves: book-01's djur shelf (the first page without
        // book-01), then by scrolling the rest of djur.
        val page = open(grid, tapOpens(cover(books, 0))) as BookInfoActivity
        val pageShelves = page.findViewById<RecyclerView>(R.id.recycler_view)
        until("the book page's djur shelf") { rows(pageShelves).any { it.first == "Djur" } }
        val djur = rows(pageShelves).indexOfFirst { it.first == "Djur" }
        val tagGrid = open(page, tapOpens(rowView(pageShelves, djur).findViewById(R.id.txtTitle))) as GridActivity
        val tagBooks = tagGrid.findViewById<RecyclerView>(R.id.recycler_view)
        scrollUntil(tagBooks, 10)
        assertEquals(listOf(2, 3, 4, 6, 7, 8, 9, 10, 11, 12).map { "book-%02d".format(it) },
            (tagBooks.adapter as BooksAdapter).getBooks()!!.map { it.id })
    }
}
