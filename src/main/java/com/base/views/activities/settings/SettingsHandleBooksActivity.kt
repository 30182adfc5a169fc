/*
 * Lists the books on one shelf passed in through the intent and lets the user remove them after a
 * confirmation dialog. newInstance stores the shelf under the SHELF key, and onCreate reads it
 * back before initView builds the toolbar and the list. When the user confirms a removal, a
 * request is sent through Manager. The list is only changed when onShelvesBookRemovedEvent reports
 * success: it then filters the shelf's books, rebuilds the rows and sends an analytics event. Bus
 * events are only received between onResume and onPause.
 */
package com.base.views.activities.settings

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.base.R
import com.base.adapters.SettingBooksAdapter
import com.base.enums.GAActionEnum
import com.base.events.ShelvesBookRemovedEvent
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.utilities.LanguageUtil
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe

class SettingsHandleBooksActivity : BaseActivity() {

    /**
     * Read from the intent extras; every method here treats it as the shelf being shown.
     */
    private var shelf: Shelf? = null
    private var adapter: SettingBooksAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_books)
        // The extra is null if the intent wasn't built with newInstance or carries no shelf.
        shelf = intent?.extras?.getParcelable(SHELF)
        initView()
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        // Unregistering comes before super.onPause, so no event reaches this screen once it starts
        // pausing.
        Manager.sharedInstance().bus().unregister(this)
        super.onPause()
    }

    /**
     * Nothing to fetch, because the shelf and its books all come from the intent.
     */
    override fun loadInitialData() {

    }

    /**
     * Initializes the toolbar view
     */
    private fun initView() {

        // Setup back button
        val backButton = findViewById<RelativeLayout>(R.id.toolbar_arrow_back)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onBackPressed()
            }
        })

        if (LanguageUtil.isDeviceLanguageArabic()) {
            val icBack = findViewById<ImageView>(R.id.icon_back)
            icBack.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara))
        }

        // Set toolbar title
        val titleFormat = getString(R.string.settings_title_shelf_books)
        // The shelf and its title must be present, because the !! throws when either is null.
        val title = String.format(titleFormat, shelf?.title!!)
        val toolbarTitleTextView = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleTextView.text = title

        updateView()
    }

    /**
     * Updates the view with the new books info
     */
    private fun updateView() {
        val books = if (shelf != null) shelf!!.books else null

        if (books == null || books.isEmpty()) {
            // No books in shelf - show message
            findViewById<TextView>(R.id.no_books_message).text = getString(R.string.settings_offline_no_downloaded_books_message)
            // When the shelf has no books, a message is shown in place of the scrolling list.
            findViewById<TextView>(R.id.no_books_message).visibility = View.VISIBLE
            findViewById<ScrollView>(R.id.list_container).visibility = View.GONE
            return
        }

        findViewById<ScrollView>(R.id.list_container).visibility = View.VISIBLE
        // Old rows are cleared so that rebuilding after a removal doesn't list books twice.
        findViewById<LinearLayout>(R.id.settings_books_list).removeAllViews()

        // A new adapter is made on each rebuild, and it receives the same remove listener every
        // time.
        adapter = SettingBooksAdapter(this, books, removeBookClickListener)

        // Add all list items to books list
        for (i in 0 until adapter!!.count) {
            // The adapter is only used to make rows. Passing null as convertView asks for a fresh
            // view each time, and every row is added to the LinearLayout inside the ScrollView at
            // once.
            val convertView = adapter!!.getView(i, null, findViewById<LinearLayout>(R.id.settings_books_list))
            if (convertView != null) {
                findViewById<LinearLayout>(R.id.settings_books_list).addView(convertView)
            }
        }
    }

    /**
     * Listener for remove book from shelf
     */
    private val removeBookClickListener = View.OnClickListener { view ->
        val book = view.tag as Book
        // The clicked view's tag must hold a Book, because the cast throws otherwise.
        displayPopup(book)
    }

    /**
     * Display popup for alert that user wants to delete a book from shelf
     */
    private fun displayPopup(book: Book) {
        val title = getString(R.string.remove_book_from_shelf_title)
        val formattedMessage = getString(R.string.remove_book_from_shelf_message)
        // The format receives the book title and then the shelf title.
        val message = String.format(formattedMessage, book.title, shelf?.title)

        val builder = AlertDialog.Builder(this)
        // Chain together various setter methods to set the dialog characteristics
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete, object : DialogInterface.OnClickListener {
                    // The cancel button has no listener, so it only closes the dialog.
                    override fun onClick(di: DialogInterface, i: Int) {
                        // Only the request is sent here; the shelf keeps its books until the
                        // success event arrives.
                        Manager.sharedInstance().removeBookFromShelf(shelf?.id!!, book.id)
                    }
                })

        builder.show()
    }

//
// EVENTS ----------------------------------------------------------------------------------------
//

    @Subscribe
    fun onShelvesBookRemovedEvent(event: ShelvesBookRemovedEvent) {
        if (event.isSuccess) {

            val oldBooks = shelf?.books
            // Keeps every book whose id differs from the event's bookId. For example, books with
            // ids [1, 2, 3] and bookId 2 leave [1, 3].
            val filteredArray =
                    if (shelf != null && oldBooks != null) oldBooks.filter { book -> book.id != event.bookId }
                    else null

            shelf?.books = filteredArray as MutableList<Book>?

            updateView()

            // The analytics event is only sent after a removal has succeeded.
            sendRemovedBookAnalytics(event.bookId, event.shelfId)

        } else {
            val message = getString(R.string.error_remove_book_from_shelf)
            // On failure the shelf and its list stay unchanged.
            ZalbetecToast.showError(message)
        }
    }

    /**
     * Track remove book from shelf
     */
    private fun sendRemovedBookAnalytics(bookId: String, shelfId: String) {
        // Builds a label such as "Book: 12, shelf: 3" from the ids reported by the event.
        val label = "Book: $bookId, shelf: $shelfId"
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_REMOVE_FROM_SHELF, label)
    }

    companion object {
        /**
         * The same key is used by newInstance to write the shelf and by onCreate to read it back.
         */
        private var SHELF = "SHELF"

        /**
         * Returns an Intent for the caller to start; the shelf passed in needs a title, because
         * initView requires one.
         */
        fun newInstance(context: Context, shelf: Shelf?): Intent {
            val intent = Intent(context, SettingsHandleBooksActivity::class.java)
            intent.putExtra(SHELF, shelf)
            return intent
        }
    }
}
