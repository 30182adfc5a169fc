/*
 * Shows a paginated grid of books from one of three sources: a shelf, a tag or a type/value filter
 * such as an author. onCreate takes the first books from the intent or the saved state and passes
 * them to BooksAdapter. When the grid is scrolled to its end, loadBooks asks Manager for the next
 * page, using the number of books already held as the offset. Each page arrives later as an Otto
 * bus event, and the matching @Subscribe handler appends it. The activity is on the bus only
 * between onResume and onPause, and hasReachedEnd stops further requests once a page comes back
 * empty.
 */
package com.base.views.activities

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.R
import com.base.adapters.BooksAdapter
import com.base.enums.GAActionEnum
import com.base.events.BooksFilterEvent
import com.base.events.ShelfLoadedEvent
import com.base.events.TagEvent
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.utilities.LanguageUtil
import com.base.views.holder.BookViewHolder
import com.squareup.otto.Subscribe

class GridActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * When set, the shelf supplies the title, the saved state and the paging offset, and loaded
     * pages are merged into its books list.
     */
    private var shelf: Shelf? = null
    private var adapter: BooksAdapter? = null

    private var gridLayoutManager: GridLayoutManager? = null

    private var type: String? = null
    private var value: String? = null
    private var tag: String? = null
    /**
     * Set once a response page has null or empty books; after that, onReachedEnd returns without
     * requesting anything.
     */
    private var hasReachedEnd: Boolean = false

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_grid)

        var books: MutableList<Book>? = null

        // The extras pick the mode: a shelf enables shelf paging, while without one both type and
        // value are needed. If neither holds, books stays null, the adapter starts empty and
        // loadBooks has nothing to request.
        shelf = intent.getParcelableExtra(SHELF)
        type = intent.getStringExtra(TYPE)
        value = intent.getStringExtra(VALUE)
        tag = intent.getStringExtra(TAG)

        if (shelf != null) {
            // A saved shelf replaces the intent's shelf only if its booksCount is above zero. This
            // keeps pages loaded before a recreation instead of restarting from the intent's first
            // page.
            if (savedInstanceState != null && savedInstanceState.containsKey(SHELF)) {
                val shelfFromState: Shelf? = savedInstanceState.getParcelable(SHELF)
                if (shelfFromState != null && shelfFromState.booksCount > 0) {
                    shelf = shelfFromState
                }
            }

            books = shelf!!.books

            val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.text = shelf!!.getDisplayTitle(this)
        } else if (type != null && value != null) {
            books = intent.getParcelableArrayListExtra(BOOKS)

            // In filter mode, a saved list overrides the intent's initial books.
            if (savedInstanceState != null && savedInstanceState.containsKey(BOOKS)) {
                books = savedInstanceState.getParcelableArrayList(BOOKS)
            }

            val toolbarTitle = findViewById<TextView>(R.id.toolbar_title)
            toolbarTitle.text = value
        }

        gridLayoutManager = GridLayoutManager(this, resources.getInteger(R.integer.grid_span_count))
        adapter = BooksAdapter(BookViewHolder.CENTER_MODE, books, this)

        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
        // Reaching the end requests a page and shows the spinner. The handlers below hide it again
        // when the user scrolls back up, for example when the first visible position falls from 20
        // to 16.
        recyclerView.addOnScrollListener(object : OnScrollReachedEndListener(findViewById<RecyclerView>(R.id.recycler_view)) {
            override fun onReachedEnd() {
                if (hasReachedEnd) {
                    return
                }

                loadBooks()

                findViewById<ProgressBar>(R.id.spinner_loader).visibility = View.VISIBLE
                findViewById<ProgressBar>(R.id.spinner_loader)
                        .indeterminateDrawable.setColorFilter(ContextCompat.getColor(applicationContext, R.color.white_transparent_60),
                        PorterDuff.Mode.MULTIPLY)

                // Recorded so that onScrollStateChanged can tell an upward scroll by a drop in the
                // first visible position.
                firstVisibleInListview = gridLayoutManager!!.findFirstVisibleItemPosition()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)

                val currentFirstVisible = gridLayoutManager!!.findFirstVisibleItemPosition()

                if (currentFirstVisible < firstVisibleInListview) {
                    findViewById<ProgressBar>(R.id.spinner_loader).visibility = View.GONE
                }

                firstVisibleInListview = currentFirstVisible
            }
        })

        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)

        if (LanguageUtil.isDeviceLanguageArabic()) {
            (findViewById<ImageView>(R.id.icon_back)).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
        }
    }

    override fun onResume() {
        // Registering before loadBooks means that responses to the first-page request can reach
        // this activity's handlers.
        Manager.sharedInstance().bus().register(this)

        super.onResume()

        // An empty adapter, for example a filter launch with no books, gets its first page here
        // with offset 0.
        if (adapter!!.itemCount < 1) {
            loadBooks()
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)

        super.onPause()
    }

    /**
     * The shelf already holds every merged page. Without a shelf, a copy of the adapter's books is
     * saved under the same key that onCreate reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (shelf != null) {
            outState.putParcelable(SHELF, shelf)
        } else {
            val list = ArrayList(adapter!!.getBooks()!!)
            outState.putParcelableArrayList(BOOKS, list)
        }
    }

    /**
     * Book cells are recognised by the BookShelfTag in their view tag, and the back arrow by its
     * id.
     */
    override fun onClick(v: View) {
        val tag = v.tag

        if (v.id == R.id.toolbar_arrow_back) {
            onBackPressed()
        } else if (tag is BooksAdapter.BookShelfTag) {
            showBook(tag.book)
        }
    }

    /**
     * The book is passed both through Cache and as the "BOOK" extra, and the tracking message
     * records its id with the grid's type and value.
     */
    private fun showBook(book: Book) {
        Cache.sharedInstance().bookToShow = book

        val intent = BookInfoActivity.newInstance(this)
        intent.putExtra("BOOK", book)
        startActivity(intent)

        val gaMessage = "Book: " + book.id + ", Type: " + type + ", Value: " + value
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_BOOK_IN_GRID, gaMessage)
    }

    private fun loadBooks() {
        // The tag check comes first because createInstanceFromTag also sets a shelf, so a tag
        // intent pages by tag rather than by shelf.
        if (tag != null && TYPE_TAG == type) {
            loadTag()
        } else if (shelf != null) {
            loadShelf()
        } else if (type != null && value != null) {
            loadFilter()
        }
    }

    private fun loadShelf() {
        val booksCount = shelf!!.booksCount
        // The offset is the shelf's booksCount, so each request continues after the books already
        // merged.
        Manager.sharedInstance().getPaginatedShelf(shelf!!.type!!, shelf!!.id!!, booksCount)
    }

    @Subscribe
    fun onShelfLoadedEvent(event: ShelfLoadedEvent) {
        // The spinner is hidden for every shelf event, but only a successful event for this
        // shelf's id changes the data.
        findViewById<ProgressBar>(R.id.spinner_loader).visibility = View.GONE

        if (shelf != null
                && TextUtils.equals(shelf!!.id, event.shelfId)
                && event.isSuccess) {
            val additionalShelf = event.shelf

            if (additionalShelf?.books.isNullOrEmpty()) {
                hasReachedEnd = true
            }

            // Pages are merged into the shelf itself, so onSaveInstanceState keeps every page
            // loaded so far. A page without books (the end) adds nothing.
            if (shelf!!.books != null && additionalShelf?.books != null) {
                shelf!!.books!!.addAll(additionalShelf.books!!)
            }

            // The adapter is given the whole merged shelf rather than just the new page.
            adapter!!.setShelf(shelf!!)
        }
    }

    private fun loadTag() {
        // The offset is the adapter's count, so with 24 books shown the next request starts at 24.
        val currentCount = adapter!!.itemCount
        Manager.sharedInstance().getBooksWithTag(value!!, currentCount)
    }

    @Subscribe
    fun onTagEvent(event: TagEvent) {
        findViewById<ProgressBar>(R.id.spinner_loader).visibility = View.GONE

        // A tag event is used only in tag mode and only when its tag equals value, the shelf id
        // set by createInstanceFromTag.
        if (TYPE_TAG == type
                && TextUtils.equals(value, event.tag)
                && event.isSuccess) {
            if (event.books.isNullOrEmpty()) {
                hasReachedEnd = true
            }

            // A null list (the end) adds nothing.
            event.books?.let { adapter!!.appendBooks(it) }
        }
    }

    private fun loadFilter() {
        val currentCount = adapter!!.itemCount
        Manager.sharedInstance().getBooksByFilter(type!!, value!!, currentCount)
    }

    @Subscribe
    fun onBooksFilterEvent(event: BooksFilterEvent) {
        findViewById<ProgressBar>(R.id.spinner_loader).visibility = View.GONE

        // Both filter and value must match. TextUtils.equals also counts two nulls as equal.
        if (TextUtils.equals(type, event.filter)
                && TextUtils.equals(value, event.value)
                && event.isSuccess) {
            if (event.books.isNullOrEmpty()) {
                hasReachedEnd = true
            }

            // A null list (the end) adds nothing.
            event.books?.let { adapter!!.appendBooks(it) }
        }
    }

    companion object {

        /**
         * Public type constants for callers of createInstanceFromFilter.
         */
        val TYPE_TAG = "TAG"
        val TYPE_PUBLISHER = "publisher"
        val TYPE_AUTHOR = "author"
        val TYPE_ILLUSTRATOR = "illustrator"

        private const val SHELF = "SHELF"
        private const val TAG = "TAG"
        private const val BOOKS = "BOOKS"
        private const val TYPE = "TYPE"
        private const val VALUE = "VALUE"

        /**
         * Holds the last first-visible grid position seen by the scroll listener, so that upward
         * scrolling can be detected.
         */
        private var firstVisibleInListview: Int = 0

        fun createInstance(context: Context, shelf: Shelf): Intent {
            val intent = Intent(context, GridActivity::class.java)
            intent.putExtra(SHELF, shelf)
            // In shelf mode, onCreate takes its books from the shelf itself, not from this extra.
            intent.putExtra(BOOKS, shelf.books?.toTypedArray<Parcelable>())

            return intent
        }

        fun createInstanceFromTag(context: Context, shelf: Shelf): Intent {
            val intent = Intent(context, GridActivity::class.java)
            intent.putExtra(SHELF, shelf)
            intent.putExtra(BOOKS, shelf.books?.toTypedArray<Parcelable>())
            // The shelf id serves as both the tag and the value, which routes loadBooks to
            // loadTag.
            intent.putExtra(TAG, shelf.id)
            intent.putExtra(TYPE, TYPE_TAG)
            intent.putExtra(VALUE, shelf.id)

            return intent
        }

        /**
         * Pages by the filter [type] and [value], e.g. an author's books, starting with [books].
         */
        fun createInstanceFromFilter(context: Context, type: String, value: String, books: List<Book>?): Intent {
            val intent = Intent(context, GridActivity::class.java)
            intent.putExtra(TYPE, type)
            intent.putExtra(VALUE, value)
            // A null list leaves the extra empty, so onResume fetches the first page itself.
            intent.putParcelableArrayListExtra(BOOKS, books?.let { ArrayList(it) })

            return intent
        }
    }
}
