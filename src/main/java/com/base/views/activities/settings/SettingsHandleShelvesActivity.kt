/*
 * Lists the user's own shelves and, when a book is cached for display, lets the user pick a shelf
 * and add that book to it. The activity is registered on the shared event bus from onCreate until
 * onDestroy. Manager calls therefore return their results through the @Subscribe handlers.
 * loadInitialData requests the shelves. Each handler then updates the shelves list and calls
 * updateView, which rebuilds every row through a fresh SettingShelvesAdapter. The save button
 * reads the chosen shelf from that adapter.
 */
package com.base.views.activities.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.base.R
import com.base.adapters.SettingShelvesAdapter
import com.base.enums.GAActionEnum
import com.base.events.ShelfAddedEvent
import com.base.events.ShelfRemovedEvent
import com.base.events.ShelvesBookAddEvent
import com.base.events.ShelvesBookRemovedEvent
import com.base.events.ShelvesEvent
import com.base.interfaces.ButtonToggle
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.utilities.LanguageUtil
import com.base.utilities.ModelUtil
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.base.views.activities.BookInfoActivity
import com.squareup.otto.Subscribe

class SettingsHandleShelvesActivity : BaseActivity(), ButtonToggle {

    /**
     * Replaced on every updateView. It stays null until shelves are loaded and non-empty, and
     * until then the save button does nothing.
     */
    private var adapter: SettingShelvesAdapter? = null
    private var book: Book? = null
    private var shelves: ArrayList<Shelf>? = null

    /**
     * Needs shelves to be non-null. It returns a new list holding only the shelves whose isUsers
     * flag is set.
     */
    private val usersShelves: ArrayList<Shelf>
        get() {
            val list = ArrayList<Shelf>()
            for (shelf in shelves!!) {
                if (shelf.isUsers) {
                    list.add(shelf)
                }
            }
            return list
        }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_handle_shelves)
        // The bus is registered before any request can be made, so replies to requests from
        // loadInitialData or the save button are not missed.
        Manager.sharedInstance().bus().register(this)
        // A non-null cached book switches the screen into add-to-shelf mode. With no book, it only
        // manages shelves.
        book = Cache.sharedInstance().bookToShow
        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    public override fun onDestroy() {
        Manager.sharedInstance().bus().unregister(this)
        super.onDestroy()
    }

    override fun loadInitialData() {
        // Shelves are requested only once. After that, the list is kept up to date from the add
        // and remove events.
        if (shelves == null) {
            Manager.sharedInstance().getShelves()
        }
    }

    private fun initView() {
        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_handle_shelves)

        if (LanguageUtil.isDeviceLanguageArabic()) {
            findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable(applicationContext,
                R.drawable.icon_action_back_ara))
        }

        findViewById<Button>(R.id.create_new_shelf_button).setOnClickListener {
            val intent = Intent(this, SettingsCreateNewShelfActivity::class.java)
            startActivity(intent)
        }

        if (book != null) {
            // The save button is shown only when there is a book to add.
            showButton()

            findViewById<Button>(R.id.save_button).setOnClickListener {
                val chosenShelf = adapter?.getChosenShelf()
                if (chosenShelf != null) {
                    addBookToShelf(chosenShelf)
                }
            }
        }
    }

    /** Got all shelves. Show them.
     */
    @Subscribe
    fun onShelvesEvent(event: ShelvesEvent) {
        if (event.isSuccess) {
            shelves = event.shelves
            // The full list is replaced with its user-owned subset, so shared shelves are never
            // shown here.
            shelves = usersShelves
            updateView()
        } else {
            ZalbetecToast.showError(R.string.error_load_bookshelves)
        }
    }

    /** Added new shelf. Update the list of shelves and show the list.
     */
    @Subscribe
    fun onShelfAddedEvent(event: ShelfAddedEvent) {
        if (event.isSuccess) {
            if (shelves == null) {
                // If a shelf is created before the first load, the list starts empty here. The new
                // shelf is appended without the isUsers filter.
                shelves = ArrayList<Shelf>()
            }
            shelves!!.add(event.shelf!!)
            updateView()
        }
    }

    /** Shelf removed
     */
    @Subscribe
    fun onShelfRemovedEvent(event: ShelfRemovedEvent) {
        if (event.isSuccess) {
            ModelUtil.removeObject(shelves, event.shelf)
            updateView()
            // Records the removed shelf in the cache after the local list and the view are
            // updated.
            Cache.sharedInstance().addShelfToBeRemoved(event.shelf)
        }
    }

    /** Book was successfully added to the shelf.
     */
    @Subscribe
    fun onShelvesBookAddEvent(event: ShelvesBookAddEvent) {
        if (event.isSuccess) {

            // Example label: book id 12 and shelf id 3 give "Book: 12, Shelf: 3".
            val label = "Book: " + book!!.id + ", Shelf: " + event.shelf?.id
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_ADD_TO_SHELF, label)
            Toast.makeText(this, getString(R.string.book_added_to_shelf), Toast.LENGTH_SHORT).show()
            // FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing BookInfoActivity
            // in the task, so the user returns straight to the book screen.
            goBackToBookInfoActivity()
        } else {
            ZalbetecToast.showError()
        }
    }

    /** Book was removed from the bookshelf.
     */
    @Subscribe
    fun onShelvesBookRemovedEvent(event: ShelvesBookRemovedEvent) {
        if (event.isSuccess) {
            // Only the first shelf with a matching id is updated. Its book list is replaced with a
            // filtered copy rather than changed in place.
            for (shelf in shelves!!) {
                if (shelf.id == event.shelfId) {
                    val books = shelf.books
                    val newList = books?.filter { book -> book.id != event.bookId }
                    shelf.books = if (newList != null) ArrayList(newList) else null
                    break
                }
            }
            updateView()
        }
    }

    private fun addBookToShelf(shelf: Shelf) {
        // A book already on the shelf is not sent again. The toast formats the book title and the
        // shelf title into the string.
        if (ModelUtil.containsBook(shelf, book)) {
            var alreadyExistText = getString(R.string.shelf_book_add_already_exist)
            alreadyExistText = String.format(alreadyExistText, if (book != null) book!!.title else null, shelf.title)
            Toast.makeText(this, alreadyExistText, Toast.LENGTH_SHORT).show()
        } else {
            // The result comes back through onShelvesBookAddEvent.
            Manager.sharedInstance().addBookToShelf(shelf, book)
        }
    }

    private fun updateView() {
        // Rows are cleared first, so a null or empty list leaves the container empty rather than
        // stale.
        findViewById<LinearLayout>(R.id.settings_users_shelves_list).removeAllViews()
        if (shelves == null || shelves!!.isEmpty()) {
            return
        }
        adapter = SettingShelvesAdapter(this, shelves, book)

        val shelfsListSize = adapter!!.count
        for (i in 0 until shelfsListSize) {
            // Each row is inflated fresh, with a null convert view, and added directly to the
            // LinearLayout. Null rows are skipped.
            val view = adapter!!.getView(i, null, findViewById<LinearLayout>(R.id.settings_users_shelves_list))
            if (view != null) {
                findViewById<LinearLayout>(R.id.settings_users_shelves_list).addView(view)
            }
        }
    }

    private fun goBackToBookInfoActivity() {
        val intent = Intent(this, BookInfoActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun showButton() {
        findViewById<Button>(R.id.save_button).setVisibility(View.VISIBLE)
    }

    override fun hideButton() {
        findViewById<Button>(R.id.save_button).setVisibility(View.GONE)
    }

    override fun enableButton() {
        findViewById<Button>(R.id.save_button).setEnabled(true)
        // Enabled and disabled states are told apart by colour as well: colorAccent when enabled,
        // colorAccentLight when disabled.
        findViewById<Button>(R.id.save_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
    }

    override fun disableButton() {
        findViewById<Button>(R.id.save_button).setEnabled(false)
        findViewById<Button>(R.id.save_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
    }
}
