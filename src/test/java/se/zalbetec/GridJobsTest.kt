package se.zalbetec

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.models.bookshelf.Shelf
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.ShelvesActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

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

    @Test
    // Low, so that scrolling passes holders on to other books.
    @Config(qualifiers = "h250dp")
    fun aPageWithoutBooksEndsAShelfTagOrAuthorGridAndALeftOutBookShowsNothing() {
        val asked = ArrayList<String>()
        server.answer = { path, q ->
            val at = path + "@" + q["offset"]
            when (at) {
                // The shelf's next page holds one book that the app leaves out (not supported);
                // then the pages come without books.
                "client/shelf/tag/djur@10" -> 200 to """{"_id":"djur","books":[{"_id":"c1c5d61a068f4df1aae8b3955803e764"}]}"""
                "client/shelf/tag/djur@11" -> 200 to """{"_id":"djur"}"""
                "tags/books/djur@9", "client/author/Astrid Ek@5" -> 200 to "null"
                else -> null
            }?.also { synchronized(asked) { asked.add(at) } }
        }
        fun asked(at: String) = synchronized(asked) { asked.count { it == at } }
        fun endOf(grid: GridActivity, at: String, before: Int = asked(at)): RecyclerView {
            val books = grid.findViewById<RecyclerView>(R.id.recycler_view)
            until(at) { books.scrollToPosition(books.adapter!!.itemCount - 1); asked(at) > before }
            repeat(10) { Thread.sleep(20); frame() }
            return books
        }
        loginTeacher()
        val home = start(ShelvesActivity::class.java)
        val shelves = home.findViewById<RecyclerView>(R.id.recycler_view)
        until("the start shelves") { shelves.adapter!!.itemCount == 4 }
        val grid = open(home, tapOpens(rowView(shelves, 1).findViewById(R.id.txtTitle))) as GridActivity
        // The page after the left-out book's; that book's holder showed a book that scrolled away.
        val books = endOf(grid, "client/shelf/tag/djur@11")
        assertEquals(11, books.adapter!!.itemCount)
        assertEquals(View.GONE, books.findViewHolderForAdapterPosition(10)!!.itemView.findViewById<View>(R.id.image_container).visibility)

        // book-01's page: its djur row's grid pages by tag, its author row's grid by author.
        val page = open(grid, tapOpens(cover(grid.findViewById(R.id.recycler_view), 0))) as BookInfoActivity
        val pageShelves = page.findViewById<RecyclerView>(R.id.recycler_view)
        fun title(id: String) = (0 until 3).map { rowView(pageShelves, it).findViewById<View>(R.id.txtTitle) }
            .first { (it.tag as Shelf).id == id }
        until("the book page's rows") { pageShelves.adapter!!.itemCount == 3 }
        val byAuthor = tapOpens(title("Astrid Ek"))
        // The page's rows may have asked for these pages too.
        var before = asked("tags/books/djur@9")
        val tagGrid = open(page, tapOpens(title("djur"))) as GridActivity
        assertEquals(9, endOf(tagGrid, "tags/books/djur@9", before).adapter!!.itemCount)
        stop(tagGrid, finished = true)
        before = asked("client/author/Astrid Ek@5")
        val authorGrid = start(GridActivity::class.java, byAuthor)
        assertEquals("Astrid Ek", authorGrid.findViewById<TextView>(R.id.toolbar_title).text.toString())
        assertEquals(listOf("book-03", "book-05", "book-07", "book-09", "book-11"),
            (endOf(authorGrid, "client/author/Astrid Ek@5", before).adapter as BooksAdapter).getBooks()!!.map { it.id })
    }
}
