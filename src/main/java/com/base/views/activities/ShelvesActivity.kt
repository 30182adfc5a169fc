/*
 * Shows a vertical list of shelves, each a horizontal row of books, and fetches more shelves or
 * more books as the user scrolls to the end of either list. Results arrive as Otto events while
 * the activity is registered on the bus between onResume and onPause. The handlers merge them into
 * the shared shelfs list, which the inner Adapter reads directly, then post a full refresh.
 * Scrolling the outer list asks for the next page of shelves, using an offset taken from the list
 * size. Scrolling a row to its end goes through shelfListener to ask for more books for that
 * shelf. Clicks on books, shelf titles and buttons open other activities and send tracking events.
 */
package com.base.views.activities

import android.app.usage.UsageEvents
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.R
import com.base.ZalbetecApplication
import com.base.adapters.BooksAdapter
import com.base.adapters.StableIdAdapter
import com.base.enums.GAActionEnum
import com.base.events.BookEvent
import com.base.events.DownloadZipEvent
import com.base.events.RemoveBookOfflineEvent
import com.base.events.ShelfLoadedEvent
import com.base.events.ShelvesLoadedEvent
import com.base.library.LibraryActivity
import com.base.licence.LicenceViewModel
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.HistoryManager
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.History
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.search.SearchActivity
import com.base.utilities.AppUtil
import com.base.utilities.ModelUtil
import com.base.views.widget.TouchDownImageView
import com.squareup.otto.Subscribe

import kotlinx.android.synthetic.main.activity_shelves.*

class ShelvesActivity : BaseActivity(), View.OnClickListener, TouchDownImageView.Listener {

    // Shared by the Adapter, the bus handlers and pagination. It stays null until a non-empty
    // first page arrives or saved state restores it, and its size sets the next page offset.
    private var shelfs: MutableList<Shelf>? = null
    private lateinit var adapter: Adapter
    // Created with the activity on the main thread, so posted runnables touch views on that
    // thread.
    private val handler = Handler()
    private lateinit var licenceViewModel: LicenceViewModel
    private lateinit var linearLayoutManager: LinearLayoutManager
    // Set once favourite shelves have been removed, so loadShelfs adds one to the offset. For
    // example, 5 shelves held after one favourite was removed gives a next request starting at 6.
    private var hasFilterOutFavoriteShelf = false

    // Rows tag their inner RecyclerView with their Shelf in onBindShelfViewHolder. When a row is
    // scrolled to its end, this reads the tag and asks for more books for that shelf, and ignores
    // a null or non-Shelf tag.
    private val shelfListener = object : ShelfViewHolder.OnReachedEndListener{
        override fun onReachedEnd(recyclerView: RecyclerView) {
            recyclerView.tag?.let {
                when (it) {
                    is Shelf -> loadShelf(it)
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shelves)
        // View Model
        licenceViewModel = ViewModelProviders.of(this).get(LicenceViewModel::class.java)
        lifecycle.addObserver(licenceViewModel)
        // Each emission shows the no-licence alert. The event payload itself is ignored.
        licenceViewModel.showNoLicenceAlertView.observe(this, Observer<UsageEvents.Event> {
            licenceViewModel.showNoLicenceAlert(this@ShelvesActivity)
        })

        linearLayoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = linearLayoutManager
        adapter = Adapter()
        // Reaching the bottom of the outer list asks for the next page of shelves. The spinner is
        // shown only when connected, and the first visible row is recorded for the check below.
        recycler_view.addOnScrollListener(object : OnScrollReachedEndListener(recycler_view){
            override fun onReachedEnd() {
                loadShelfs()
                if (AppUtil.isConnected()) {
                    spinner_loader.visibility = View.VISIBLE
                }
                spinner_loader.indeterminateDrawable
                        .setColorFilter(ContextCompat.getColor(this@ShelvesActivity.applicationContext, R.color.white_transparent_60), PorterDuff.Mode.MULTIPLY)
                firstVisibleInListview = linearLayoutManager.findFirstVisibleItemPosition()
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val current = linearLayoutManager.findFirstVisibleItemPosition()

                // Scrolling back above the row recorded at request time hides the spinner, since
                // the user has moved away from the bottom.
                if (current < firstVisibleInListview) {
                    spinner_loader.visibility = View.GONE
                }
                firstVisibleInListview = current
            }
        })

        menu.setListener(this)
        search.setOnClickListener(this)
        category_button.setOnClickListener(this)
        library_button.setOnClickListener(this)
        offline_reload_button.setOnClickListener(this)
        error_reload_button.setOnClickListener(this)

        // Restored before the adapter is attached. When shelves come back this way, onResume
        // refreshes history without a new shelf load.
        if (savedInstanceState != null) {
            shelfs = savedInstanceState.getParcelableArrayList(SHELFS)
        }

        recycler_view.adapter = adapter
        checkIfWeShouldOpenBookInfo()
    }

    override fun onResume() {
        // Registration lasts only until onPause, so the @Subscribe handlers run only while this
        // activity is in the foreground.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
        // With no shelves held yet, history is requested later by onShelfsLoadedEvent once a page
        // contains a history shelf.
        if (shelfs != null) {
            loadHistory()
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Cleared on each resume. showBook and onBookEvent set it just before starting
        // BookInfoActivity.
        Cache.sharedInstance().bookToShow = null
    }

    private fun notifyDataSetChanged() {
        // Posting defers the refresh to a later main-loop pass instead of running it inside the
        // event callback.
        handler.post(object : Runnable {
            override fun run() {
                adapter.notifyDataSetChanged()
            }
        })
    }

    override fun loadInitialData() {
        offline_reload_container.visibility = View.GONE
        error_reload_container.visibility = View.GONE
        // After a history reset, the held shelves are dropped so loading starts again from offset
        // zero, favourites shelf included. The flag is cleared so this happens only once.
        if (Cache.sharedInstance().didResetOfHistory) {
            this.shelfs = null
            hasFilterOutFavoriteShelf = false
            Cache.sharedInstance().didResetOfHistory = false
        }
        // True when shelfs is null or empty. Only then does the first page load and the rotating
        // logo appear.
        if (shelfs?.isEmpty() != false) {
            loadShelfs()

            loading_logo.visibility = View.VISIBLE
            val animation = AnimationUtils.loadAnimation(ZalbetecApplication.sharedInstance().applicationContext, R.anim.rotate_loader)
            loading_logo.startAnimation(animation)
        }
    }

    private fun loadShelfs() {
        // The offset is the count of shelves held, plus one after favourites were filtered. For
        // example, null gives 0, and 10 held after filtering gives 11.
        var paginationStart = shelfs?.size ?: 0
        if (hasFilterOutFavoriteShelf) {
            paginationStart++
        }
        Manager.sharedInstance().getPaginatedStart(paginationStart)
    }

    private fun loadShelf(shelf: Shelf) {
        // The history shelf is not paged here. Its books come from HistoryManager through
        // onHistory.
        if (shelf.isHistory) {
            return
        }
        // Type and id must be non-null, or the !! throws.
        Manager.sharedInstance().getPaginatedShelf(shelf.type!!, shelf.id!!, shelf.booksCount)
    }

    private fun loadHistory() {
        HistoryManager.get().requestHistory()
    }

    private fun containsShelf(shelf: Shelf): Boolean {
        return shelfs!!.any { TextUtils.equals(it.id, shelf.id) }
    }

    public override fun onPause() {
        super.onPause()
        Manager.sharedInstance().bus().unregister(this)
    }

    override fun onClick(v: View) {
        val tag = v.tag
        // Tag checks come before the view checks, so book tiles (BookShelfTag from BooksAdapter)
        // and shelf titles (tagged in onBindShelfViewHolder) are handled first.
        when {
            tag is BooksAdapter.BookShelfTag -> showBook(tag.book, tag.shelf)
            tag is Shelf -> showShelf(tag)
            v === search -> startActivity(Intent(this, SearchActivity::class.java))
            v.id == R.id.offline_reload_button -> {
                loadInitialData()
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_SHELVES_RELOAD_OFFLINE_BUTTON)
            }
            v.id == R.id.error_reload_button -> {
                loadInitialData()
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_SHELVES_RELOAD_ERROR_BUTTON)
            }
            v.id == R.id.category_button -> startActivity(CategoriesActivity.newInstance(this))
            v.id == R.id.library_button -> startActivity(LibraryActivity.newInstance(this))
        }
    }

    private fun showBook(book: Book, shelf: Shelf?) {
        Cache.sharedInstance().bookToShow = book
        startActivity(BookInfoActivity.newInstance(this))

        // Without a shelf the event is logged as a search click with "Book: <id>". With a shelf it
        // is logged as a shelf click with ", Shelf: <id>" appended.
        var actionEnum = GAActionEnum.CLICK_BOOK_IN_SEARCH
        var value = "Book: " + book.id
        if (shelf != null) {
            actionEnum = GAActionEnum.CLICK_BOOK_IN_SHELF
            value += ", Shelf: " + shelf.id
        }
        TrackingManager.sharedInstance().sendGAEvent(actionEnum, value)
    }

    private fun showShelf(shelf: Shelf) {
        val value = "Shelf: " + shelf.id
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_TAG_OF_SHELF, value)
        startActivity(GridActivity.createInstance(this, shelf))
    }

    private fun hideLoadingLogo() {
        // After 700 ms the rotation stops and a 500 ms fade runs. When the fade ends, the logo is
        // removed and immersive fullscreen flags are set on the decor view.
        handler.postDelayed(object : Runnable {
            override fun run() {
                loading_logo!!.clearAnimation()
                val fadeOut = AlphaAnimation(1f, 0f)
                fadeOut.interpolator = AccelerateInterpolator()
                fadeOut.duration = 500
                val animation = AnimationSet(false)
                animation.addAnimation(fadeOut)
                animation.repeatCount = 1
                loading_logo!!.animation = animation
                animation.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationStart(animation: Animation) {}
                    override fun onAnimationRepeat(animation: Animation) {}
                    override fun onAnimationEnd(animation: Animation) {
                        loading_logo!!.visibility = View.GONE
                        this@ShelvesActivity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                View.SYSTEM_UI_FLAG_IMMERSIVE
                    }
                })
            }
        }, 700)
    }

    // Runs after every shelf page and removes every favourite shelf held so far. The flag it sets
    // stays true until loadInitialData sees a history reset.
    private fun filterOutFavoriteShelf() {
        // An empty first page leaves no list to filter.
        if (shelfs == null) return
        val favoriteShelves = shelfs!!.filter { it.isFavorite }

        this.shelfs!!.removeAll(favoriteShelves)
        hasFilterOutFavoriteShelf = true
    }

    /*
     * Otto
     */

    @Subscribe
    fun onShelfsLoadedEvent(event: ShelvesLoadedEvent) {
        // The spinner and logo are hidden whether the page succeeded or failed.
        spinner_loader.visibility = View.GONE
        hideLoadingLogo()
        if (event.isSuccess) {
            val shelves = event.shelves
            // The first non-empty page becomes the list itself, and later pages are appended. An
            // empty page leaves the list unchanged.
            if (shelves != null && shelves.isNotEmpty()) {
                this.shelfs?.run {
                    addAll(shelves)
                } ?: run {
                    this.shelfs = shelves
                }
            }
            filterOutFavoriteShelf()
            notifyDataSetChanged()

            // Start to load history if needed
            val history = ModelUtil.findShelfOfType("history", event.shelves)
            if (history != null) {
                loadHistory()
            }
        } else {
            // Licence, login and authorization failures go to the licence view model and skip the
            // offline and error views.
            if (event.message == "user.license" || event.message == "You are not logged in.") {
                licenceViewModel.getLicence()
                return
            }
            if (event.message == "Unauthorized") {
                licenceViewModel.getLicence()
                return
            }
            //show either offline or an error view
            if (!AppUtil.isConnected()) {
                offline_reload_container?.visibility = View.VISIBLE
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SHELVES_SHOWING_OFFLINE_VIEW, "wasCached: " + event.isCached)
            } else {
                error_reload_container?.visibility = View.VISIBLE
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SHELVES_SHOWING_ERROR_VIEW, "wasCached: " + event.isCached)
            }
        }
    }

    @Subscribe
    fun onDownloadZipEvent(event: DownloadZipEvent) {
        // A finished download redraws every row so the books show the new state.
        if (event.wasSuccessful()) {
            notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onRemoveBookOfflineEvent(event: RemoveBookOfflineEvent) {
        // Removing an offline copy also triggers a full redraw.
        if (event.wasSuccessful()) {
            notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onShelfLoadedEvent(event: ShelfLoadedEvent) {
        // A failed event or an empty book page is ignored.
        if (event.isSuccess) {
            val shelf = event.shelf ?: return
            val books = shelf.books
            if (books.isNullOrEmpty()) {
                return
            }
            if (this.shelfs == null) {
                this.shelfs = ArrayList()
            }
            val id = shelf.id
            val result = this.shelfs!!.filter { it.id == id }
            // A shelf not yet held is appended. Otherwise its books are added to the held shelf
            // with the same id, whose books list must be non-null.
            if (result.isEmpty()) {
                this.shelfs!!.add(shelf)
            } else {
                result.first().books!!.addAll(shelf.books!!)
            }
            notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onHistory(history: History) {
        // Searches the whole held list. If no history shelf is held, the history is dropped.
        val historyShelf = ModelUtil.findShelfOfType("history", shelfs)
        if (historyShelf != null) {
            historyShelf.books = history.books
            notifyDataSetChanged()
        }
    }

    override fun onTouchDownReady(view: TouchDownImageView) {
        // The menu and search icons react on touch-down. Search is also handled in onClick, and
        // both paths start SearchActivity.
        if (view === menu) {
            onMenuClick()
        } else if (view === search) {
            startActivity(Intent(this, SearchActivity::class.java))
        }
    }

    private fun onMenuClick() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun checkIfWeShouldOpenBookInfo() {
        // The pending id is consumed once: it is requested and then cleared. The answer arrives in
        // onBookEvent.
        val bookIdToOpen = Cache.sharedInstance().bookIdToOpen
        if (bookIdToOpen.isNullOrEmpty()) {
            return
        }
        Manager.sharedInstance().getBookById(bookIdToOpen)
        Cache.sharedInstance().bookIdToOpen = null
    }

    @Subscribe
    fun onBookEvent(event: BookEvent) {
        // A book is opened only when the event succeeded and has content. Its book must be
        // non-null for the tracking call.
        if (!event.isSuccess) {
            return
        }
        if (!event.containsContent) {
            return
        }
        Cache.sharedInstance().bookToShow = event.book
        startActivity(BookInfoActivity.newInstance(this))
        TrackingManager.sharedInstance()
                .sendGAEvent(GAActionEnum.OPEN_QR_CODE, event.book!!.id)
    }

    /*
     * View Holder
     */

    private class ShelfViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_shelf, parent, false)) {
        internal var title: TextView = itemView.findViewById(R.id.txtTitle)
        internal var recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)
        /**
         * Assigned on each bind. Until then, reaching the row's end does nothing.
         */
        internal var listener: OnReachedEndListener? = null

        init {
            // Each row lays out its books horizontally.
            recyclerView.layoutManager = LinearLayoutManager(parent.context, RecyclerView.HORIZONTAL, false)


            recyclerView.addOnScrollListener(object : OnScrollReachedEndListener(recyclerView) {
                override fun onReachedEnd() {
                    listener?.onReachedEnd(recyclerView)
                }
            })
        }

        interface OnReachedEndListener {
            fun onReachedEnd(recyclerView: RecyclerView)
        }

        internal companion object {
            /**
             * The only view type, so getItemViewType always returns it.
             */
            val VIEW_TYPE = 1
        }
    }

    /*
     * Adapter
     */

    private inner class Adapter internal constructor() : StableIdAdapter<RecyclerView.ViewHolder>() {

        init {
            // Row identity comes from getId, so a full refresh can keep existing rows matched to
            // their shelves.
            setHasStableIds(true)
        }

        override fun getId(position: Int): String {
            // headerCount is 0, so adapter positions map straight onto shelfs. Each shelf id must
            // be non-null.
            return shelfs!![position - headerCount].id!!
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ShelfViewHolder.VIEW_TYPE -> return ShelfViewHolder(parent)
            }
            // Any view type other than ShelfViewHolder.VIEW_TYPE throws.
            throw IllegalArgumentException("unknown view type: $viewType")
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ShelfViewHolder) {
                onBindShelfViewHolder(holder, position - headerCount)
            }
        }

        private fun onBindShelfViewHolder(holder: ShelfViewHolder, position: Int) {
            val context = holder.itemView.context
            val shelf = shelfs!![position]
            holder.title.text = shelf.getDisplayTitle(context)
            holder.title.tag = shelf
            holder.title.setOnClickListener(this@ShelvesActivity)
            // Hidden shelves stay in the list with zero height, so positions and ids stay aligned
            // with shelfs.
            holder.itemView.layoutParams.height = if (shelf.shouldBeVisible()) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            holder.itemView.postInvalidate()
            // Set a new adapter or update the existing one
            if (holder.recyclerView.adapter == null) {
                holder.recyclerView.adapter = BooksAdapter(shelf, this@ShelvesActivity)
            } else {
                (holder.recyclerView.adapter as BooksAdapter).setShelf(shelf)
            }
            // Read by shelfListener when this row is scrolled to its end.
            holder.recyclerView.tag = shelf
            holder.listener = shelfListener
        }

        override fun getItemCount(): Int {
            // Returns 0 while no shelves are held.
            return (shelfs?.size ?: 0) + headerCount
        }

        override fun getItemViewType(position: Int): Int {
            return ShelfViewHolder.VIEW_TYPE
        }

        private val headerCount: Int
            get() = 0

    }

    companion object {

        /**
         * Stored in the companion object, so one value is shared by all instances of the activity.
         * It holds the first visible row at the last end-of-list request.
         */
        private var firstVisibleInListview = 0

        /**
         * Bundle key used to restore the shelf list in onCreate.
         */
        private val SHELFS = "SHELFS"

        /**
         * Builds an explicit Intent for callers that start this activity.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, ShelvesActivity::class.java)
        }
    }
}
