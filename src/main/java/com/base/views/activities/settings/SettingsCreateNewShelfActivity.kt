/*
 * Lets the user name a new bookshelf and, when a book is waiting in the shared Cache, puts that
 * book on the new shelf straight away. The flow runs through bus events. loadInitialData asks
 * Manager for the shelves, and onShelvesEvent keeps only the user's own shelves. The save button
 * calls addShelf. onShelfAddedEvent appends the returned shelf and passes it to addBookToShelf,
 * and onShelvesBookAddEvent returns to BookInfoActivity. The activity is registered on the bus
 * only between onResume and onPause, so a reply that arrives while it is paused is not received
 * here.
 */
package com.base.views.activities.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.base.R
import com.base.events.ShelfAddedEvent
import com.base.events.ShelvesBookAddEvent
import com.base.events.ShelvesEvent
import com.base.helpers.ToastHelper
import com.base.interfaces.ButtonToggle
import com.base.managers.Manager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.utilities.LanguageUtil
import com.base.utilities.ModelUtil
import com.base.utilities.ZalbetecToast
import com.base.views.activities.BaseActivity
import com.base.views.activities.BookInfoActivity
import com.squareup.otto.Subscribe

class SettingsCreateNewShelfActivity : BaseActivity(), ButtonToggle {

    /**
     * Taken from the Cache while the activity is created; when it is null the shelf is only
     * created and the screen closes.
     */
    private var book: Book? = null

    /**
     * Stays null until onShelvesEvent or onShelfAddedEvent sets it, and after a load it holds only
     * shelves whose isUsers is true.
     */
    private var shelves: ArrayList<Shelf>? = null

    /**
     * Builds a new filtered list on every read and must only be read once shelves is set, because
     * the !! throws on null.
     */
    private val usersShelves: ArrayList<Shelf>
        get() {
            val shelves = ArrayList<Shelf>()
            for (shelf in this.shelves!!) {
                if (shelf.isUsers) {
                    shelves.add(shelf)
                }
            }
            return shelves
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_create_new_shelf)

        // The book is read before initView so it is known by the time any save result comes back.
        book = Cache.sharedInstance().bookToShow
        initView()

        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    override fun onResume() {
        // Registering before super.onResume means the object is already a subscriber when the base
        // class runs its resume logic.
        Manager.sharedInstance().bus().register(this)
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
        Manager.sharedInstance().bus().unregister(this)
    }

    override fun loadInitialData() {
        if (shelves == null) {
            // The shelves are requested only while none are held, and the reply comes back through
            // onShelvesEvent.
            Manager.sharedInstance().getShelves()
        }
    }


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

        val toolbarTitleTextView = findViewById<TextView>(R.id.toolbar_title)
        toolbarTitleTextView.setText(R.string.create_new_shelf)


        // The activity is kept in a local so the anonymous listener can pass it to
        // hideSoftKeyboard.
        val activity = this

        // OnEditorActionListener. Hide keyboard when user clicks "Done" key
        findViewById<EditText>(R.id.text_input_name_shelf).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action is consumed; returning false for other actions leaves them
                // to the default editor handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideSoftKeyboard(activity)
                    return true
                }
                return false
            }
        })

        findViewById<EditText>(R.id.text_input_name_shelf).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val newNameShelf = findViewById<EditText>(R.id.text_input_name_shelf)
                // The whole field is checked, so a name of only spaces still enables the button;
                // addNewShelf rejects such names.
                if (newNameShelf.text.toString().length == 0) {
                    disableButton()
                } else {
                    enableButton()
                }
            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        findViewById<Button>(R.id.save_button).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The save button stays disabled while the field is empty, so this normally runs
                // with some text entered.
                addNewShelf()
            }
        })
    }

    /*
     * Hide soft keyboard
     */
    private fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // A view must have focus here, because the !! throws otherwise; the keyboard is hidden
        // through the focused view's window token.
        inputMethodManager.hideSoftInputFromWindow(activity.currentFocus!!.windowToken, 0)
    }

//=======================================
//                Events
//=======================================

    @Subscribe
    fun onShelvesEvent(event: ShelvesEvent) {
        if (event.isSuccess) {
            // The full list is stored first because the usersShelves getter reads this.shelves;
            // the second assignment then replaces it with the user-only copy.
            shelves = event.shelves
            shelves = usersShelves
        } else {
            ZalbetecToast.showError(R.string.error_load_bookshelves)
        }
    }

    @Subscribe
    fun onShelfAddedEvent(event: ShelfAddedEvent) {
        // A failed creation only shows an error, and the typed name stays in the field.
        if (event.isSuccess) {
            if (shelves == null) {
                // A shelf may be added before any load reply has arrived, so an empty list is
                // created to hold it.
                shelves = ArrayList()
            }
            // The new shelf becomes the last element, which handleShelvesSuccess relies on when it
            // picks shelves.last().
            shelves!!.add(event.shelf!!)

            updateView()

            // Clearing the field first means a second save can't send the same name again.
            handleShelvesSuccess()

        } else {
            ZalbetecToast.showError(R.string.creating_shelf_error)
        }
    }

    @Subscribe
    fun onShelvesBookAddEvent(event: ShelvesBookAddEvent) {
        if (event.isSuccess) {
            val formatMessage = getString(R.string.book_added_to_shelf)
            // The format is applied with no arguments, so the message is the resource text itself.
            val message = String.format(formatMessage)
            ToastHelper.createAndShowShortToast(message)

            goBackToBookInfoActivity()
        } else {
            ZalbetecToast.showError(R.string.shelf_book_add_error)
            // After a failed add the screen closes, and the new shelf still exists.
            onBackPressed()
        }
    }

    private fun handleShelvesSuccess() {
        updateView()
        if (book != null) {
            // The shelf just appended in onShelfAddedEvent is the one that receives the waiting
            // book.
            addBookToShelf(shelves!!.last())
        } else {
            onBackPressed()
        }
    }

    private fun addNewShelf() {
        // Get the text from the edit text view
        val newShelfEditText = findViewById<EditText>(R.id.text_input_name_shelf)
        val shelfName = newShelfEditText.text.toString()
        // Trim whitespace from both ends to check the name is not blank
        var end = shelfName.length - 1
        // This loop trims the name without copying it. For example, "  Fav  " (length 7) moves
        // start from 0 to 2, then moves end from 6 down to 4, giving "Fav". Any character at or
        // below ' ' counts as blank. For an empty or all-blank name start passes end, the result
        // is "", and no request is sent.
        var start = 0
        var startFound = false
        while (start <= end) {
            val isWhitespace = (if (!startFound) shelfName[start] else shelfName[end]) <= ' '
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true
                } else {
                    start++
                }
            } else {
                if (isWhitespace) {
                    end--
                } else {
                    break
                }
            }
        }
        val newName = shelfName.subSequence(start, end + 1).toString()
        if (newName.length > 0) {
            // The trimmed text is only used for the check; the original shelfName is what is sent,
            // and the result arrives in onShelfAddedEvent.
            Manager.sharedInstance().addShelf(shelfName)
        }
    }


    private fun addBookToShelf(shelf: Shelf) {
        // If the book is already on the shelf, no request is sent. The user is told and taken
        // straight back.
        if (ModelUtil.containsBook(shelf, book)) {
            val formatMessage = getString(R.string.shelf_book_add_already_exist)
            // The format receives the book title first and the shelf title second.
            val message = String.format(formatMessage, book?.title, shelf.title)
            ToastHelper.createAndShowShortToast(message)

            updateView()
            goBackToBookInfoActivity()
        } else {
            // The result of this request comes back through onShelvesBookAddEvent.
            Manager.sharedInstance().addBookToShelf(shelf, book)
        }
    }

    private fun updateView() {
        val editor = findViewById<EditText>(R.id.text_input_name_shelf)
        editor.setText("")
    }

    /**
     * If user add a book to this new shelf we need to go back to the BookInfoActivity
     */
    private fun goBackToBookInfoActivity() {
        val intent = Intent(this, BookInfoActivity::class.java)
        // CLEAR_TOP means that if BookInfoActivity is already in this task, every activity above
        // it, this one included, is finished and it comes to the front.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun enableButton() {
        findViewById<Button>(R.id.save_button).isEnabled = true
        // The enabled state and the background color change together, so the button looks active
        // only when it can be pressed.
        findViewById<Button>(R.id.save_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
    }

    override fun disableButton() {
        findViewById<Button>(R.id.save_button).isEnabled = false
        // The lighter accent marks the button as disabled.
        findViewById<Button>(R.id.save_button).setBackgroundColor(ContextCompat.getColor(applicationContext, R.color.colorAccentLight))
    }

    /**
     * This screen never hides the save button, so showButton and hideButton do nothing.
     */
    override fun showButton() {}

    override fun hideButton() {}
}
