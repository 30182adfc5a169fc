/*
 * Shows the user's bookshelves as a vertical list, where each row holds a horizontal list of that
 * shelf's books. The activity registers with the shared bus in onCreate and unregisters in
 * onDestroy. In between, its @Subscribe handlers take favorites, download, shelf and user-info
 * events, pass the data into LibraryViewModel, then ask the adapter to redraw. The inner Adapter
 * reads viewModel.listOfShelves directly for its count, ids and binding, so each handler that
 * changes that list follows the change with notifyDataSetChanged. Clicks on shelf titles and on
 * books reach onClick through the view tags.
 */
package com.base.library

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.adapters.StableIdAdapter
import com.base.events.DownloadZipEvent
import com.base.events.FavoriteUpdatedEvent
import com.base.events.FavoritesEvent
import com.base.events.RemoveBookOfflineEvent
import com.base.events.ShelfAddedEvent
import com.base.events.ShelfRemovedEvent
import com.base.events.ShelvesBookAddEvent
import com.base.events.ShelvesBookRemovedEvent
import com.base.events.ShelvesEvent
import com.base.events.UserInfoEvent
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.models.bookshelf.Shelf
import com.base.utilities.LanguageUtil
import com.base.utilities.ModelUtil
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe
import kotlinx.android.synthetic.main.activity_library.*

class LibraryActivity : BaseActivity(), View.OnClickListener {

    // Assigned in setupView; notifyDataSetChanged dereferences it with !!, so it must exist before
    // any bus event can arrive.
    private var adapter: Adapter? = null

    private lateinit var viewModel: LibraryViewModel

    // One instance is shared by every shelf row through onBindShelfViewHolder; its callback has an
    // empty body, so reaching the end of a shelf triggers nothing here.
    private val shelfListener = object : ShelfViewHolder.OnReachedEndListener {
        override fun onReachedEnd(recyclerView: RecyclerView) {
        }
    }

    companion object {
        /**
         * Only builds the Intent; the caller must start it.
         */
        fun newInstance(context: Context): Intent {
            return Intent(context, LibraryActivity::class.java)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_library)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        viewModel = LibraryViewModel()
        // setupView runs before the bus registration, so the adapter is already set when the first
        // event is delivered.
        setupView()
        Manager.sharedInstance().bus().register(this)
    }

    override fun onDestroy() {
        // Unregistering before super stops events from touching views while the activity is being
        // torn down.
        Manager.sharedInstance().bus().unregister(this)
        super.onDestroy()
    }

    private fun setupView() {

        toolbar_arrow_back.setOnClickListener {
            onBackPressed()
        }
        toolbar_title.text = getString(R.string.library_title)

        // Arabic device languages get a separate back icon.
        if (LanguageUtil.isDeviceLanguageArabic()) {
            icon_back.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
        }

        icon_manage_bookshelves.visibility = View.VISIBLE
        icon_manage_bookshelves.setOnClickListener {
            viewModel.openSettingsManageShelves(this@LibraryActivity)
        }

        //View Setup
        recycler_view.layoutManager = LinearLayoutManager(this)

        adapter = Adapter()
        recycler_view.adapter = adapter
    }

    // The loader view passed here is hidden again in onFavoritesEvent.
    override fun loadInitialData() {
        viewModel.loadInitialData(loading_logo)
    }

    @Subscribe
    fun onFavoritesEvent(event: FavoritesEvent) {
        // The loader is hidden and downloaded books are refreshed even when the favorites request
        // failed; only the favorites data depends on success.
        viewModel.hideLoader(loading_logo, this)
        if (event.isSuccess) {
            viewModel.onFavoritesEvent(event.books, applicationContext)
            notifyDataSetChanged()
        }

        viewModel.getDownloadedBooks(applicationContext)
        notifyDataSetChanged()

    }

    @Subscribe
    fun onFavoriteUpdatedEvent(event: FavoriteUpdatedEvent) {
        if (!event.isSuccess) {
            return
        }
        viewModel.onFavoriteUpdatedEvent()
        notifyDataSetChanged()
    }

    @Subscribe
    fun onDownloadZipEvent(event: DownloadZipEvent) {
        // Failed downloads leave the list as it is; only a successful one reloads downloaded-book
        // state.
        if (!event.wasSuccessful())
            return
        viewModel.updateDownloadedBooks(applicationContext)
        notifyDataSetChanged()
    }

    @Subscribe
    fun onRemoveBookOfflineEvent(event: RemoveBookOfflineEvent) {
        if (!event.wasSuccessful())
            return
        viewModel.updateDownloadedBooks(applicationContext)
        notifyDataSetChanged()
    }

    @Subscribe
    fun onShelvesEvent(event: ShelvesEvent) {
        val newShelves = event.shelves
        // A null or empty result is ignored, so the shelves already shown stay on screen rather
        // than being cleared.
        if (newShelves == null || newShelves.isEmpty()) {
            return
        }

        viewModel.onShelvesEvent(newShelves)
        notifyDataSetChanged()
    }

    @Subscribe
    fun onShelvesBookRemovedEvent(event: ShelvesBookRemovedEvent) {
        if (!event.isSuccess)
            return

        // Removal happens only once shelves have been loaded; before that, the event is dropped.
        viewModel.listOfShelves?.let {
            ModelUtil.removeBook(viewModel.listOfShelves, event.shelfId, event.bookId)
            notifyDataSetChanged()
        }
    }

    @Subscribe
    fun onShelvesBookAddEvent(event: ShelvesBookAddEvent) {
        if (!event.isSuccess) {
            return
        }

        viewModel.onShelvesBookAddEvent(event.shelf, event.book)
        notifyDataSetChanged()

    }

    @Subscribe
    fun onShelfAddedEvent(event: ShelfAddedEvent) {
        if (!event.isSuccess) {
            return
        } else {
            // A successful event is assumed to carry its shelf; the !! throws if it does not. A
            // shelf already in the list is skipped, so duplicate events add nothing.
            val shelf = event.shelf!!
            if (viewModel.containsShelf(shelf)) {
                return
            } else {
                viewModel.addShelfToList(event.shelf)
                notifyDataSetChanged()
            }
        }
    }

    @Subscribe
    fun onShelfRemovedEvent(event: ShelfRemovedEvent) {
        if (!event.isSuccess) {
            return
        }
        viewModel.removeShelfFromList(event.shelf!!)
        notifyDataSetChanged()
    }

    @Subscribe
    fun onUserInfoEvent(event: UserInfoEvent) {
        val userInfo = event.userData
        if (event.wasSuccessful && userInfo != null) {
            val scopes = userInfo.scopes

            // Users whose scopes include STUDENT load the shelves for the last-used classroom code
            // read from preferences; all other users load the regular shelves.
            if (scopes != null && scopes.isNotEmpty() && scopes.contains("STUDENT")) {
                val code = SharedPreferenceUtil.sharedInstance(applicationContext).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_LAST_USED_CLASSROOM_CODE, "")
                Manager.sharedInstance().getStudentShelves(code!!)
            } else {
                Manager.sharedInstance().getShelves()
            }
        } else {
            // Failed or empty user info falls back to the regular shelves request.
            Manager.sharedInstance().getShelves()
        }
    }

    //Internal
    private fun notifyDataSetChanged() {

        // The refresh is posted to the view model's handler instead of running inside the event
        // callback.
        viewModel.handler.post(
                Runnable {
                    adapter!!.notifyDataSetChanged()
                }
        )
    }

    // BookShelfTag tags open a book within its shelf. Shelf tags, which onBindShelfViewHolder sets
    // on the titles, open that shelf. Views with no tag or any other tag are ignored.
    override fun onClick(v: View?) {
        val tag = v?.tag
        if (tag is BooksAdapter.BookShelfTag) {
            viewModel.showBook(tag.book, tag.shelf, this)
        } else if (tag is Shelf) {
            viewModel.showShelf(tag, this)
        }
    }

    // Each row is identified by its shelf's string id through StableIdAdapter.
    private inner class Adapter : StableIdAdapter<RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int): Int {
            // Every row is a shelf row, so a single constant view type is enough.
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return ShelfViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ShelfViewHolder) {
                // headerCount is 0, so adapter position 3 binds shelf index 3.
                onBindShelfViewHolder(holder, position - headerCount)
            }
        }

        private val headerCount: Int
            get() {
                return 0
            }

        private fun onBindShelfViewHolder(holder: ShelfViewHolder, position: Int) {
            val itemView = holder.itemView
            val context = itemView.context

            // The !! relies on getItemCount returning 0 while the list is null, which means no
            // bind happens then.
            val shelf = viewModel.listOfShelves!![position]

            holder.title.text = shelf.getDisplayTitle(context)
            holder.title.tag = shelf
            holder.title.setOnClickListener(this@LibraryActivity)

            val param = itemView.layoutParams
            // A hidden shelf gets zero height instead of being removed, so adapter positions stay
            // equal to list indexes.
            param.height = if (shelf.shouldBeVisible()) ViewGroup.LayoutParams.WRAP_CONTENT else 0

            holder.itemView.postInvalidate()

            // A recycled holder keeps its BooksAdapter and only switches its shelf. A new holder
            // creates a BooksAdapter the first time it is bound.
            if (holder.recyclerView.adapter == null) {
                holder.recyclerView.adapter = BooksAdapter(shelf, this@LibraryActivity)
            } else {
                val adapter = holder.recyclerView.adapter as BooksAdapter
                adapter.setShelf(shelf)
            }

            holder.recyclerView.tag = shelf
            holder.listener = shelfListener
        }

        override fun getId(position: Int): String {
            // Each shelf must have a non-null id. Stable ids let RecyclerView match rows to
            // shelves across the full notifyDataSetChanged refreshes.
            return viewModel.listOfShelves!![position - headerCount].id!!
        }

        override fun getItemCount(): Int {
            if (viewModel.listOfShelves == null) {
                return 0
            } else {
                return viewModel.listOfShelves!!.size
            }
        }

        init {
            // This runs in init, before the adapter is attached to recycler_view, which
            // RecyclerView requires for changing stable-id mode.
            setHasStableIds(true)
        }
    }

    // Inflates holder_shelf, which holds a title and a nested horizontal list of books.
    private class ShelfViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_shelf, parent, false)) {

        internal var title = itemView.findViewById(R.id.txtTitle) as TextView
        internal var recyclerView: RecyclerView = itemView.findViewById(R.id.recycler_view)

        internal var listener: OnReachedEndListener? = null

        init {
            recyclerView.layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            // The scroll callback reads listener when it fires, so reassigning it on rebind takes
            // effect without adding a new scroll listener. If listener is null, nothing happens.
            recyclerView.addOnScrollListener(object : OnScrollReachedEndListener(recyclerView) {
                override fun onReachedEnd() {
                    listener?.onReachedEnd(recyclerView)
                }
            })
        }

        interface OnReachedEndListener {
            fun onReachedEnd(recyclerView: RecyclerView)
        }
    }
}
