/*
 * Shows one category as a vertical list of book shelves. It first requests the category's details,
 * then works through the category's tags one at a time, fetching books for each tag and turning
 * each non-empty answer into a shelf row. Requests go through Manager, and the answers arrive as
 * Otto bus events, so the activity listens only from onResume to onPause. An index and two flags
 * keep this chain of tag requests apart from the page requests sent when a shelf's horizontal list
 * is scrolled to its end. Clicks on a book or on a shelf title open other screens.
 */
package com.base.views.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.R
import com.base.ZalbetecApplication
import com.base.adapters.BooksAdapter
import com.base.adapters.StableIdAdapter
import com.base.enums.GAActionEnum
import com.base.events.CategoryDetailsEvent
import com.base.events.TagEvent
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.Category
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.startActivity
import com.base.utilities.AppUtil
import com.base.utilities.LanguageUtil
import com.squareup.otto.Subscribe

class CategoryDetailsActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private val KEY_CATEGORY_ID = "categoryid"
        private val KEY_CATEGORY_NAME = "categoryname"

        /**
         * The name is read in onCreate for the toolbar title, and the id is read in
         * loadInitialData, which forces it non-null.
         */
        fun newInstance(context: Context, categoryId: String, categoryName: String): Intent {
            val intent = Intent(context, CategoryDetailsActivity::class.java)
            intent.putExtra(KEY_CATEGORY_ID, categoryId);
            intent.putExtra(KEY_CATEGORY_NAME, categoryName);
            return intent;
        }
    }

    private var adapter: Adapter? = null
    private var category: Category? = null
    /**
     * Position in category.bookshelves of the next tag the chain will request. onTagEvent advances
     * it once per chain answer, so tags ["a","b"] are asked for as index 0, then 1, and at 2 the
     * chain stops.
     */
    private var index = 0
    /**
     * True while a scroll-end page request is in flight. loadShelf sets it, and onTagEvent clears
     * it when it handles that page's answer.
     */
    private var isLoadingShelf = false

    private var isLoadingShelves = false // When a user scrolls down we call load shelf so we need to prevent the double call
    private val KEY_SHELVES_LIST = "listofshelves"

    /**
     * Backing data for the outer adapter, which reads it on every count and bind, so replacing the
     * list here is seen at the next layout.
     */
    private var listOfShelves: MutableList<Shelf>? = arrayListOf()

    /**
     * Used only by hideLoader to post the fade-out.
     */
    private val handler = Handler()

    //Scroll listener
    private val shelfListener = object : ShelfViewHolder.OnReachedEndListener {
        // onBindShelfViewHolder tags each inner list with its bound shelf, which is how this knows
        // which shelf to page. Any other tag is ignored.
        override fun onReachedEnd(recyclerView: RecyclerView) {
            val tag = recyclerView.tag
            if (tag is Shelf) {
                loadShelf(tag)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_details)
        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)
        findViewById<TextView>(R.id.toolbar_title).text = intent.getStringExtra(KEY_CATEGORY_NAME)

        if(LanguageUtil.isDeviceLanguageArabic()){
            findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
        }

        setupLists()

        // Check if it's a new instance
        if (savedInstanceState != null) {
            // When this restores a non-empty list, loadInitialData returns early and the category
            // is not fetched again.
            listOfShelves = savedInstanceState.getParcelableArrayList(KEY_SHELVES_LIST)
        }

        // Setup reload button
        findViewById<Button>(R.id.offline_reload_button).setOnClickListener(this)
        findViewById<Button>(R.id.error_reload_button).setOnClickListener(this)
    }

    override fun onResume() {
        // Registered before super.onResume, so the activity is already on the bus when the base
        // class resumes.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onPause() {
        super.onPause()
        Manager.sharedInstance().bus().unregister(this)
    }

    /**
     * Returns without a request when shelves are already present. Otherwise it starts the loader
     * and asks for the category, whose answer arrives in onCategoryDetailsEvent.
     */
    override fun loadInitialData() {
        if (listOfShelves != null && !listOfShelves!!.isEmpty()) {
            return
        }

        showLoader()
        //Load details of the category that includes the tags and other data
        val categoryId = intent.getStringExtra(KEY_CATEGORY_ID);
        Manager.sharedInstance().getCategoryDetails(categoryId!!)
    }

    /**
     * Tags are checked before ids because book items and shelf titles carry a BookShelfTag or a
     * Shelf as their tag. Only untagged views fall through to the id switch.
     */
    override fun onClick(v: View?) {
        val tag = v?.tag
        if (tag is BooksAdapter.BookShelfTag) {
            showBook(tag.book, tag.shelf)
        } else if (tag is Shelf) {
            showShelf(tag)
        } else {
            when (v?.id) {
                R.id.toolbar_arrow_back -> onBackPressed()
                R.id.offline_reload_button -> {
                    // The container is hidden before reloading. If the reload fails again,
                    // handleError shows it again.
                    findViewById<RelativeLayout>(R.id.offline_reload_container).visibility = View.GONE
                    loadInitialData()
                    TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_CATEGORIES_DETAILS_VIEW_RELOAD_OFFLINE_BUTTON)
                }
                R.id.error_reload_button -> {
                    findViewById<RelativeLayout>(R.id.error_reload_container).visibility = View.GONE
                    loadInitialData()
                    TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_CATEGORIES_DETAILS_VIEW_RELOAD_ERROR_BUTTON)
                }
                else -> {
                }
            }
        }

    }

    @Subscribe
    fun onCategoryDetailsEvent(event: CategoryDetailsEvent) {
        // A successful answer starts the tag chain at offset 0 only when it has content. A
        // failure, or a success without content, goes to the error view.
        if (event.isSuccess) {
            if (event.isContainsContent) {
                category = event.category
                loadShelves(0)
            } else {
                handleError()
            }
        } else {
            handleError()
        }
    }

    /**
     * Requests books for the tag at index. When index has passed the end of the list, or there are
     * no bookshelves, nothing is sent, and that ends the chain.
     */
    private fun loadShelves(offset: Int) {
        val bookshelves = category?.bookshelves

        if (!bookshelves.isNullOrEmpty() && bookshelves.size > index) {
            isLoadingShelves = true
            Manager.sharedInstance().getBooksWithTag(bookshelves[index], offset)
        }
    }

    @Subscribe
    fun onTagEvent(event: TagEvent) {
        // Called on every tag answer; after the first, hideLoader returns at once because the logo
        // is already gone.
        hideLoader()

        // A failed answer that still names a tag is handled like an empty result, so the chain
        // moves on. Only a failure with no tag reaches the error branch.
        if (event.isSuccess || (!event.tag.isNullOrEmpty())) {
            // A page of a listed shelf, or any answer while only a page is in flight
            if (isLoadingShelf && (!isLoadingShelves || getShelfByTag(event.tag!!) != null)) {
                // Both flags are checked because a scroll-end page and the category chain can be
                // in flight at once, and only the chain creates shelves: while both are, the tag
                // tells them apart.
                isLoadingShelf = false
                val shelf = getShelfByTag(event.tag!!)
                // A failed page carries no books.
                if (shelf?.books != null && event.books != null) {
                    //Add books to the shelf
                    shelf.books!!.addAll(event.books!!)
                }
            } else {
                // Only non-empty results become shelves. contains relies on Shelf's equals to skip
                // adding the same shelf twice.
                if (event.books != null && !event.books!!.isEmpty()) {
                    // Create shelf
                    val shelf = createShelf(event.books!!, event.tag!!)
                    if (listOfShelves == null) {
                        listOfShelves = arrayListOf()
                    }

                    if (!listOfShelves!!.contains(shelf)) {
                        listOfShelves!!.add(shelf)
                    }
                }

                // Advances even when the tag returned no books, so an empty tag is skipped rather
                // than retried. The chain's answer has come: loadShelves sets the flag again while
                // it asks for the next tag.
                index++
                isLoadingShelves = false
                loadShelves(0)
            }
        } else {
            // handleError keeps any shelves already shown. Clearing the chain flag here lets a
            // later page answer be matched by the first branch.
            handleError()
            isLoadingShelves = false
            return
        }
        // Stable ids keep each row tied to its shelf id across this full refresh.
        adapter?.notifyDataSetChanged()
    }

    //Better call this method inside a true fail of a call
    private fun handleError() {
        // Once any shelf row exists, a failure leaves the list in place and shows no error view.
        if (adapter != null && adapter!!.itemCount > 0) {
            return
        }

        // The offline or generic error container is chosen by connectivity at the moment of
        // failure, and each is tracked as its own event.
        if (!AppUtil.isConnected()) {
            findViewById<RelativeLayout>(R.id.offline_reload_container).visibility = View.VISIBLE
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_DETAILS_VIEW_SHOWING_OFFLINE_VIEW)
        } else {
            findViewById<RelativeLayout>(R.id.error_reload_container).visibility = View.VISIBLE
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_DETAILS_VIEW_SHOWING_ERROR_VIEW)
        }
    }

    //Gets a shelf by id if found within the current shelves
    private fun getShelfByTag(tag: String): Shelf? {
        // Shelves made by the chain use the tag as their id, so an answer's tag finds its shelf
        // here. The first match is returned.
        val list = listOfShelves!!.filter {
            it.id == tag
        }

        if (list.isEmpty()) {
            return null
        } else {
            return list.first()
        }
    }

    private fun createShelf(books: ArrayList<Book>, tag: String): Shelf {
        val shelf = Shelf()
        // The tag serves as both the id and the title. getShelfByTag finds the shelf by id, and
        // showBook derives a language code from the title.
        shelf.id = tag
        shelf.books = books
        shelf.isPublished = true
        shelf.title = tag
        shelf.type = "promo"
        return shelf
    }

    private fun showLoader() {
        findViewById<ImageView>(R.id.loading_logo).visibility = View.VISIBLE
        val anim = AnimationUtils.loadAnimation(ZalbetecApplication.sharedInstance().applicationContext, R.anim.rotate_loader)
        findViewById<ImageView>(R.id.loading_logo).startAnimation(anim)
    }

    private fun hideLoader() {
        // Returning early stops repeated tag answers from restarting the fade.
        if (findViewById<ImageView>(R.id.loading_logo).visibility == View.GONE) return
        // A zero delay still defers the fade until the current message has finished.
        handler.postDelayed({
            findViewById<ImageView>(R.id.loading_logo).clearAnimation()
            val outAnimation = AlphaAnimation(1f, 0f)
            outAnimation.interpolator = AccelerateInterpolator()
            outAnimation.duration = 500
            val animationSet = AnimationSet(false)
            animationSet.addAnimation(outAnimation)
            animationSet.repeatCount = 1
            findViewById<ImageView>(R.id.loading_logo).animation = animationSet
            animationSet.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation?) {
                }

                // Only after the fade ends is the logo removed from layout and the window put into
                // immersive full-screen.
                override fun onAnimationEnd(animation: Animation?) {
                    findViewById<ImageView>(R.id.loading_logo).visibility = View.GONE
                    window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_FULLSCREEN)
                }

                override fun onAnimationStart(animation: Animation?) {
                }
            })
        }, 0)
    }

    private fun setupLists() {
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(this)
        adapter = Adapter()
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    /**
     * Rows map one-to-one onto listOfShelves because getHeaderCount is 0. getId gives the shelf id
     * as each row's stable key.
     */
    private inner class Adapter : StableIdAdapter<RecyclerView.ViewHolder>() {

        init {
            setHasStableIds(true)
        }

        override fun getId(position: Int): String {
            return listOfShelves!![position - getHeaderCount()].id!!
        }

        /**
         * Every position returns 1, so there is only one row type and onCreateViewHolder always
         * builds a ShelfViewHolder.
         */
        override fun getItemViewType(position: Int): Int {
            when (position) {
                else -> return 1
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ShelfViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (holder) {
                is ShelfViewHolder -> onBindShelfViewHolder(holder, position - getHeaderCount())
            }
        }

        private fun onBindShelfViewHolder(holder: ShelfViewHolder, position: Int) {
            val context = holder.itemView.context
            val shelf = listOfShelves!![position]
            holder.title.text = shelf.getDisplayTitle(context)
            holder.title.tag = shelf
            holder.title.setOnClickListener(this@CategoryDetailsActivity)
            // A shelf that should not be visible keeps its row with a height of 0, so positions
            // stay aligned with listOfShelves.
            holder.itemView.layoutParams.height = if (shelf.shouldBeVisible()) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            holder.itemView.postInvalidate()
            // A new holder gets its own BooksAdapter, while a recycled holder only swaps the shelf
            // into the adapter it already has.
            if (holder.recyclerView.adapter == null) {
                holder.recyclerView.adapter = BooksAdapter(shelf, this@CategoryDetailsActivity)
            } else {
                (holder.recyclerView.adapter as BooksAdapter).setShelf(shelf)
            }
            // Read by shelfListener to know which shelf to page. The listener is reassigned on
            // every bind.
            holder.recyclerView.tag = shelf
            holder.listener = shelfListener
        }

        override fun getItemCount(): Int {
            return listOfShelves?.size ?: 0
        }

        private fun getHeaderCount(): Int {
            return 0
        }
    }

    /**
     * Wraps a title and a horizontal list of books. The scroll listener forwards reaching the end
     * to whatever listener the last bind set, and does nothing before the first bind.
     */
    private class ShelfViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_shelf, parent, false)) {
        internal var title: TextView
        internal var recyclerView: RecyclerView
        internal var listener: OnReachedEndListener? = null

        init {
            title = itemView.findViewById(R.id.txtTitle)
            recyclerView = itemView.findViewById(R.id.recycler_view)
            recyclerView.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            recyclerView.addOnScrollListener(object : OnScrollReachedEndListener(recyclerView) {
                override fun onReachedEnd() {
                    this@ShelfViewHolder.listener?.onReachedEnd(this@ShelfViewHolder.recyclerView)
                }
            })
        }

        interface OnReachedEndListener {
            fun onReachedEnd(recyclerView: RecyclerView)
        }
    }

    /**
     * The shelf's current book count is used as the offset, so a shelf holding 20 books asks for
     * books from offset 20 onward. onTagEvent matches the answer by the shelf id.
     */
    private fun loadShelf(shelf: Shelf) {
        isLoadingShelf = true
        Manager.sharedInstance().getBooksWithTag(shelf.id!!, shelf.booksCount)
    }

    /**
     * The book is passed to BookInfoActivity through the Cache singleton rather than the bundle. A
     * null shelf gives no language source and is tracked as a search click, while a shelf adds its
     * id to the label.
     */
    private fun showBook(book: Book, shelf: Shelf?) {
        Cache.sharedInstance().bookToShow = book
        val bundle = Bundle()
        bundle.putString(BookInfoActivity.KEY_LANGUAGE_CODE, LanguageUtil.getCodeFromSwedishLanguage(shelf?.title))
        startActivity(BookInfoActivity::class.java, bundle)

        var gaAction = GAActionEnum.CLICK_BOOK_IN_SEARCH
        var label = "Book: " + book.id
        if (shelf != null) {
            gaAction = GAActionEnum.CLICK_BOOK_IN_SHELF
            label += ", Shelf: " + shelf.id
        }

        TrackingManager.sharedInstance().sendGAEvent(gaAction, label)
    }

    /**
     * Tracks the click with the shelf id, then opens a grid built from that shelf.
     */
    private fun showShelf(shelf: Shelf) {
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_TAG_OF_SHELF, "Shelf: " + shelf.id)
        startActivity(GridActivity.createInstanceFromTag(this, shelf))
    }
}
