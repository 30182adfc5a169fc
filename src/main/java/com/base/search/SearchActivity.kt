/*
 * Shows a search field over a grid of book hits, and a paged list of categories beside it.
 * Searches go through SearchViewModel. Their answers come back as SearchEvent on the Manager bus,
 * which is registered only between onResume and onPause. Each answer with hits is kept both in the
 * view model and in Cache, so onRestoreInstanceState can refill the grid from Cache. Categories
 * are requested by offset and arrive as CategoriesEvent. Each shown page installs a scroll
 * listener that asks for the next page, until an empty page sets hasReachedEnd.
 */
package com.base.search

import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.CategoriesListAdapter
import com.base.enums.GAActionEnum
import com.base.events.CategoriesEvent
import com.base.events.SearchEvent
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.Category
import com.base.utilities.AppUtil
import com.base.views.activities.BaseActivity
import com.base.views.activities.CategoryDetailsActivity
import com.base.views.holder.BookViewHolder
import com.squareup.otto.Subscribe

class SearchActivity : BaseActivity() {
    /**
     * Holds the kept search responses and the isDoingSearch flag; it is created in onCreate before
     * any listener or restore step reads it.
     */
    private lateinit var viewModel: SearchViewModel
    /**
     * Set once a successful categories page comes back empty, and never reset; after that,
     * reaching the list end requests nothing.
     */
    private var hasReachedEnd = false
    private var adapter: SearchResultAdapter? = null
    /**
     * Start index for the next categories request; it grows by the size of each shown page.
     */
    private var offset = 0
    /**
     * Column count comes from the grid_span_count resource.
     */
    private var gridLayoutManager: GridLayoutManager? = null
    /** Runs the delayed hide of the results list. */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        viewModel = SearchViewModel()
        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        // Registration lets onSearchEvent and onCategoriesEvent receive bus events; while the
        // activity is paused they are not delivered here.
        Manager.sharedInstance().bus().register(this)

        super.onResume()
    }

    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    /**
     * Only the field text is saved; the hits are recovered from Cache when the state is restored.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val editText = findViewById<EditText?>(R.id.search_field)
        outState.putString("searchText", editText?.text.toString())
    }

    /**
     * The keyboard layout is rebuilt from the cached responses rather than from the bundle.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val searchText = savedInstanceState.getString("searchText")
        findViewById<EditText>(R.id.search_field).setText(searchText)

        /** get latest search cache request */
        viewModel.searchResponses = Cache.sharedInstance().searchResults

        /** handle latest search cache request */
        if (!viewModel.searchResponses.isNullOrEmpty()) {
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
            // Each cached response is one page of hits, so appending them in order rebuilds the
            // grid in its previous order.
            for (item in viewModel.searchResponses) {
                if (!item.data.isNullOrEmpty()) {
                    item.data?.let { adapter?.appendHits(it) }
                }
            }
        } else {
            // When there are no cached responses, the no-results text is shown whatever the
            // restored text is.
            findViewById<TextView>(R.id.no_results).visibility = View.VISIBLE
        }
    }

    override fun loadInitialData() {
        // Runs on every resume: categories already listed are kept, not asked for again.
        if ((findViewById<RecyclerView>(R.id.categories_recycler_view).adapter?.itemCount ?: 0) > 0) return
        // The answer arrives later as a CategoriesEvent on the bus.
        Manager.sharedInstance().getCategories(offset)
    }


    /**
     * Wires the toolbar, the search field and the results grid; it runs once, from onCreate.
     */
    private fun initView() {

        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener {
            onBackPressed()
        }

        // The toolbar title gives way to the search box.
        findViewById<TextView>(R.id.toolbar_title).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.search).visibility = View.VISIBLE
        // Tapping the icon and pressing the keyboard search key both start a new query with
        // doFirstSearch; reaching the grid end calls doSearch with the same field text.
        findViewById<ImageView>(R.id.icon_search).setOnClickListener {
            viewModel.doFirstSearch(
                findViewById<EditText>(R.id.search_field).text.toString()
            )
        }

        gridLayoutManager = GridLayoutManager(
            this,
            resources.getInteger(R.integer.grid_span_count)
        )

        // One listener serves every result cell: it reads the tag set on the tapped view and
        // ignores views whose tag is not a SearchResultTag.
        val onClickListener = View.OnClickListener { v ->
            val tag = v?.tag
            if (tag is SearchResultAdapter.SearchResultTag) {
                viewModel.showBook(tag.hit, this@SearchActivity)
            }
        }

        // The adapter starts empty and is filled only by appendHits.
        adapter = SearchResultAdapter(
            BookViewHolder.CENTER_MODE,
            ArrayList<Hits>(),
            onClickListener
        )
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter

        findViewById<RecyclerView>(R.id.recycler_view).addOnScrollListener(object :
            OnScrollReachedEndListener(findViewById(R.id.recycler_view)) {
            override fun onReachedEnd() {
                viewModel.doSearch(
                    findViewById<EditText>(R.id.search_field).text.toString()
                )
            }
        })

        // Clearing the text already fires onTextChanged, but that only clears the results when the
        // grid is visible, so the results are cleared here as well.
        findViewById<ImageView>(R.id.clear_search_field).setOnClickListener {
            val searchFieldEditText = findViewById<EditText>(R.id.search_field)
            searchFieldEditText.setText("")
            clearSearchResults()
        }

        findViewById<EditText>(R.id.search_field).addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    // The clear icon is visible only while there is text.
                    if (s.isNullOrEmpty()) { // if search field is empty
                        findViewById<ImageView>(R.id.clear_search_field).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.clear_search_field).visibility = View.VISIBLE
                    }
                    // if search field text is changed, clear results
                    if (findViewById<TextView>(R.id.no_results).visibility == View.VISIBLE) {
                        findViewById<TextView>(R.id.no_results).visibility = View.GONE
                    }
                    // Any edit while results are shown drops them, so hits for an older query
                    // never stay under new text.
                    if (findViewById<RecyclerView>(R.id.recycler_view).visibility == View.VISIBLE) {
                        clearSearchResults()
                    }
                }

                override fun afterTextChanged(s: Editable?) {}
            }
        )

        findViewById<EditText>(R.id.search_field).setOnEditorActionListener(object :
            TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed; any other action returns false and keeps its
                // default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    viewModel.doFirstSearch(
                        findViewById<EditText>(R.id.search_field).text.toString()
                    )
                    return true
                }
                return false
            }
        })
        findViewById<EditText>(R.id.search_field).requestFocus()
    }

    /**
     * On success it keeps non-empty pages and closes the keyboard, then shows either no-results or
     * the grid with the new hits. On failure it schedules the list hide and shows a toast. Both
     * branches end by clearing isDoingSearch.
     */
    @Subscribe
    fun onSearchEvent(searchEvent: SearchEvent) {
        // A hide still pending from a change of the text would hide this answer's results.
        handler.removeCallbacksAndMessages(null)
        if (searchEvent.isSuccess) {

            // A response is kept only if it is non-null with non-empty data.
            if (searchEvent.hits != null && !searchEvent.hits?.data.isNullOrEmpty()) {
                /**save result in cache for later use */
                viewModel.searchResponses.add(searchEvent.hits!!)
                //cache the results for the search
                Cache.sharedInstance().addSearchHit(searchEvent.hits!!)
            }
            viewModel.closeKeyboard(this)
            // No-results shows only when no response has been kept so far; a later page without
            // hits adds nothing.
            if (viewModel.searchResponses.isNullOrEmpty()) {
                findViewById<TextView>(R.id.no_results).visibility = View.VISIBLE
            } else {
                // Example: the first page brings 10 hits and is kept; a second, empty page leaves
                // searchResponses with one entry, so the grid stays visible.
                findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                searchEvent.hits?.data?.let { adapter?.appendHits(it) }
            }
        } else {
            // A failed search hides the list after the 500 ms delay.
            hideSearchResult()
            Toast.makeText(this, R.string.search_error, Toast.LENGTH_SHORT).show()
        }
        viewModel.isDoingSearch = false
    }

    /**
     * An empty successful page marks the end; only pages flagged isContainsContent are shown. A
     * failure shows an offline or error container only when no categories are listed yet.
     */
    @Subscribe
    fun onCategoriesEvent(categoriesEvent: CategoriesEvent) {
        if (categoriesEvent.isSuccess) {
            if (categoriesEvent.categories.isNullOrEmpty()) {
                hasReachedEnd = true
            }
            if (categoriesEvent.isContainsContent) {
                showCategories(categoriesEvent.categories!!)
            }
        } else {
            val recyclerView = findViewById<RecyclerView>(R.id.categories_recycler_view)
            // Once some categories are shown, a failed later page changes nothing on screen.
            if (recyclerView.adapter != null &&
                (recyclerView.adapter as CategoriesListAdapter).itemCount > 0
            ) {
                return
            }

            // Connectivity decides which reload container is shown and which tracking event is
            // sent.
            if (!AppUtil.isConnected()) {
                findViewById<RelativeLayout>(R.id.offline_reload_container).visibility = View.VISIBLE
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_VIEW_SHOWING_OFFLINE_VIEW)
            } else {
                findViewById<RelativeLayout>(R.id.error_reload_container).visibility = View.VISIBLE
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CATEGORIES_VIEW_SHOWING_ERROR_VIEW)
            }
        }
    }

    /**
     * An empty page returns early and keeps the earlier page's scroll listener. The first page
     * sets up the layout manager and the adapter; later pages are appended with addItems.
     */
    private fun showCategories(categories: ArrayList<Category>) {
        if (categories.isEmpty()) {
            return
        }

        val recyclerView = findViewById<RecyclerView>(R.id.categories_recycler_view)
        recyclerView.visibility = View.VISIBLE

        // The layout manager is set only on the first page, ending as a single-column grid.
        if (findViewById<RecyclerView>(R.id.categories_recycler_view).layoutManager == null) {
            findViewById<RecyclerView>(R.id.categories_recycler_view).layoutManager = LinearLayoutManager(this)
            findViewById<RecyclerView>(R.id.categories_recycler_view).layoutManager = GridLayoutManager(
                this,
                1
            )
        }

        if (findViewById<RecyclerView>(R.id.categories_recycler_view).adapter == null) {
            // Tapping an item opens CategoryDetailsActivity; both _id and name must be non-null
            // there.
            findViewById<RecyclerView>(R.id.categories_recycler_view).adapter = CategoriesListAdapter(categories,
                this,
                object : CategoriesListAdapter.OnItemClickListener {
                    override fun onItemClick(item: Category) {
                        startActivity(
                            CategoryDetailsActivity.newInstance(
                                applicationContext,
                                item._id!!,
                                item.name!!
                            )
                        )
                    }
                })
        } else {
            (findViewById<RecyclerView>(R.id.categories_recycler_view).adapter as CategoriesListAdapter).addItems(
                categories
            )
        }
        // Only the latest page's listener is kept, so one scroll asks for one next page.
        findViewById<RecyclerView>(R.id.categories_recycler_view).clearOnScrollListeners()
        findViewById<RecyclerView>(R.id.categories_recycler_view).addOnScrollListener(object :
            OnScrollReachedEndListener(findViewById<RecyclerView>(R.id.categories_recycler_view)) {
            override fun onReachedEnd() {
                if (hasReachedEnd) {
                    return
                }
                // Example: with offset 0 and a first page of 20, the next request uses offset 20;
                // another 20 takes it to 40.
                offset += categories.size
                Manager.sharedInstance().getCategories(offset)
            }
        })
    }

    /**
     * Empties the kept responses and the adapter, removes the grid's child views, hides
     * no-results, schedules the list hide and then redraws.
     */
    private fun clearSearchResults() {
        viewModel.clearSearchResponses()
        adapter?.clear()
        findViewById<RecyclerView>(R.id.recycler_view).removeAllViews()
        findViewById<TextView>(R.id.no_results).visibility = View.GONE
        hideSearchResult()
        adapter?.notifyDataSetChanged()
    }

    /**
     * The list is hidden 500 ms after this call, unless a search answer comes first.
     */
    private fun hideSearchResult() {
        // hide the results list after a short delay
        handler.postDelayed({
            // The hide runs on the looper the handler was created on, which is the activity's
            // thread.
            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
        }, 500)
    }

}
