/*
 * Holds the library screen's shelf list in memory and starts the screens and tracking events for
 * taps on books and shelves. Shelves come in from favorites, downloaded-book and user-shelf
 * results. Most paths go through addShelfToList, which skips a shelf whose id is already listed.
 * updateDownloadedBooks rebuilds the downloaded shelf from the cached offline books.
 * updateUserShelves turns the cache's pending shelf additions and removals into bus events, then
 * clears them. A loader image spins while the first data loads and fades out afterwards.
 */
package com.base.library

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.ImageView

import androidx.lifecycle.ViewModel

import com.base.R
import com.base.ZalbetecApplication
import com.base.enums.GAActionEnum
import com.base.events.ShelfAddedEvent
import com.base.events.ShelfRemovedEvent
import com.base.events.ShelvesBookAddEvent
import com.base.managers.FetchManager
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.utilities.ModelUtil
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.settings.SettingsHandleShelvesActivity

class LibraryViewModel : ViewModel() {

    /**
     * Nullable even though it starts empty. Several methods replace null with a new list, but
     * containsShelf, onFavoriteUpdatedEvent and parts of updateDownloadedBooks use !! and throw if
     * it is null.
     */
    var listOfShelves: MutableList<Shelf>? = ArrayList()
    /**
     * The no-argument Handler binds to the looper of the thread that builds this view model;
     * hideLoader posts its fade-out to it.
     */
    val handler = Handler()


    fun showBook(book: Book, shelf: Shelf?, activity: LibraryActivity) {
        // The book goes into the shared cache before the info screen starts, and the tracking
        // event is sent only after the start.
        Cache.sharedInstance().bookToShow = book
        val intent = BookInfoActivity.newInstance(activity)
        activity.startActivity(intent)

        // Produces labels like "Book: 12, Shelf: 3" for a shelf tap, or "Book: 12" for a search tap.
        var label = "Book: ${book.id}"
        // Starts as the search action; a non-null shelf switches it to the shelf action and
        // appends the shelf id to the label.
        var action = GAActionEnum.CLICK_BOOK_IN_SEARCH
        if (shelf != null) {
            action = GAActionEnum.CLICK_BOOK_IN_SHELF
            label += ", Shelf: ${shelf.id}"
        }
        TrackingManager.sharedInstance().sendGAEvent(action, label)
    }

    fun showShelf(shelf: Shelf, activity: LibraryActivity) {
        val label = "Shelf: ${shelf.id}"
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_TAG_OF_SHELF, label)
        val intent = GridActivity.createInstance(activity, shelf)
        activity.startActivity(intent)
    }

    fun loadInitialData(loadingLogo: ImageView) {
        // Only an empty or null list starts the loader and the favorites request, so a screen that
        // still holds shelves skips both.
        if (listOfShelves == null || listOfShelves!!.isEmpty()) {
            // Start the loader
            showLoader(loadingLogo)
            // Get the user's favorites shelf
            Manager.sharedInstance().getFavorites()
        }
    }

    fun getDownloadedBooks(context: Context) {
        val offlineBooks = Cache.sharedInstance().offlineBooks
        // This appends the downloaded shelf at the end, whereas updateDownloadedBooks inserts it
        // at the front. User info is requested either way.
        if (offlineBooks != null && !offlineBooks.isEmpty()) {
            val shelf = createOfflineBooksShelf(offlineBooks, context)
            addShelfToList(shelf)
        }

        Manager.sharedInstance().getUserInfo()
    }

    fun addShelfToList(shelf: Shelf) {
        if (listOfShelves == null) {
            listOfShelves = ArrayList()
        }

        // Duplicates are judged by id alone. For example, a second shelf with id "favorites" is
        // ignored even if its books differ.
        if (!containsShelf(shelf)) {
            listOfShelves!!.add(shelf)
        }
    }

    fun removeShelfFromList(shelfToDelete: Shelf) {
        if (listOfShelves == null || listOfShelves!!.isEmpty()) return
        var found: Shelf? = null
        for (shelf in listOfShelves!!) {
            // Case-sensitive exact match. Only the first shelf with that id is removed.
            if (shelf.id.equals(shelfToDelete.id, ignoreCase = false)) {
                found = shelf
                break
            }
        }

        if (found != null) listOfShelves!!.remove(found)
    }

    fun containsShelf(shelf: Shelf): Boolean {
        // TextUtils.equals counts two null ids as equal, so a shelf with a null id matches any
        // listed shelf whose id is also null.
        for (current in listOfShelves!!) {
            if (TextUtils.equals(current.id, shelf.id)) {
                return true
            }
        }
        return false
    }

    fun createFavoriteShelf(books: ArrayList<Book>?, context: Context): Shelf {
        val shelf = Shelf()
        // This fixed id is what containsShelf compares, so addShelfToList lets only one such shelf
        // in. The books may be null.
        shelf.id = "favorites"
        shelf.books = books
        shelf.isPublished = true
        shelf.title = context.getString(R.string.favorites)
        shelf.type = "favorites"
        return shelf
    }

    fun createOfflineBooksShelf(books: ArrayList<Book>, context: Context): Shelf {
        val shelf = Shelf()
        shelf.id = "downloaded"
        shelf.books = books
        // Unlike the favorites shelf, this shelf is not marked published.
        shelf.isPublished = false
        shelf.title = context.getString(R.string.library_downloaded_books)
        shelf.type = "downloaded"

        return shelf
    }

    fun updateDownloadedBooks(context: Context) {
        val offlineBooks = Cache.sharedInstance().offlineBooks
        // A size of exactly one means the first book was just downloaded, so the downloaded shelf
        // is created here, or, when it is there already, gets the one book. Any other size updates
        // the existing shelf's books or drops the shelf.
        if (offlineBooks != null && offlineBooks.size == 1) {
            val shelf = createOfflineBooksShelf(offlineBooks, context)
            if (containsShelf(shelf)) {
                // The match came from the "downloaded" id, but the books are set on the first
                // shelf whose isDownloadedBooks is true. first throws if there is none.
                listOfShelves!!.first { it.isDownloadedBooks }.books = offlineBooks
                return
            }
            if (listOfShelves == null || listOfShelves!!.isEmpty()) {
                listOfShelves = ArrayList()
                listOfShelves!!.add(0, shelf)
            } else {
                // Put the downloaded books shelf on the first or second position, depending if we have a favorites shelf
                val firstShelf = listOfShelves!![0]
                // For example, [favorites, A] becomes [favorites, downloaded, A], while [A]
                // becomes [downloaded, A].
                if (firstShelf.isFavorite) {
                    listOfShelves!!.add(1, shelf)
                } else {
                    listOfShelves!!.add(0, shelf)
                }
            }
        } else {
            var shelfToDelete: Shelf? = null
            // This branch covers null, 0 or 2+ books. With 3 books the existing shelf gets the new
            // list; with null or 0 the shelf is dropped. The removal waits until after the loop so
            // the list is not changed while it is iterated.
            for (shelf in listOfShelves!!) {
                if (shelf.isDownloadedBooks) {
                    if (offlineBooks == null || offlineBooks.isEmpty()) {
                        shelfToDelete = shelf
                    } else {
                        shelf.books = offlineBooks
                    }
                    break
                }
            }

            if (shelfToDelete != null) listOfShelves!!.remove(shelfToDelete)
        }
    }

    fun updateUserShelves() {
        //  Add all the shelfs that are on shelfsToBeAdded
        val shelvesToAdd = Cache.sharedInstance().usersShelfsToBeAdded
        if (shelvesToAdd != null && !shelvesToAdd.isEmpty()) {
            for (shelf in shelvesToAdd) {
                // A shelf already in the list gets its last book posted, a new one is posted as added
                if (containsShelf(shelf)) {
                    // A shelf already listed posts its last book as a book-add event on
                    // FetchManager.bus. Its books must be non-null and non-empty, or !! or last()
                    // throws. New shelves go through Manager's bus instead.
                    FetchManager.bus.post(ShelvesBookAddEvent(shelf.books!!.last(), shelf, true))
                } else {
                    Manager.sharedInstance().bus().post(ShelfAddedEvent(null, shelf, true))
                }
            }

            // Cleared after the loop, not inside it, so the collection being iterated is not
            // modified.
            Cache.sharedInstance().usersShelfsToBeAdded?.clear()
        }

        val shelvesToDelete = Cache.sharedInstance().usersShelfsToBeRemoved
        if (shelvesToDelete != null && !shelvesToDelete.isEmpty()) {
            for (shelf in shelvesToDelete) {
                // A pending removal for a shelf not in the list posts nothing and is still
                // discarded by the clear below.
                if (containsShelf(shelf)) {
                    Manager.sharedInstance().bus().post(ShelfRemovedEvent(shelf, true))
                }
            }
            Cache.sharedInstance().usersShelfsToBeRemoved?.clear()
        }
    }

    fun onShelvesBookAddEvent(shelf: Shelf?, book: Book) {
        if (listOfShelves != null) {
            for (current in listOfShelves!!) {
                // Shelves are matched by id. If none matches, the book is not added anywhere.
                if (TextUtils.equals(current.id, shelf?.id)) {
                    ModelUtil.addBook(listOfShelves!!, current, book)
                    break
                }
            }
        } else {
            // With no list yet, the shelf itself becomes the only entry and the book is not added
            // separately. A null shelf throws here.
            listOfShelves = ArrayList()
            listOfShelves!!.add(shelf!!)
        }
    }

    fun onFavoritesEvent(books: ArrayList<Book>?, context: Context) {
        val shelf = createFavoriteShelf(books, context)
        addShelfToList(shelf)
    }

    fun onFavoriteUpdatedEvent() {
        // Only the first favorites shelf is refreshed, with books read again from the cache.
        for (shelf in listOfShelves!!) {
            if (shelf.isFavorite) {
                shelf.books = Cache.sharedInstance().getFavourites()
                break
            }
        }
    }

    fun onShelvesEvent(userShelves: ArrayList<Shelf>) {
        for (shelf in userShelves) {
            addShelfToList(shelf)
        }
    }

    fun showLoader(loadingLogo: ImageView) {
        loadingLogo.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(ZalbetecApplication.sharedInstance().applicationContext, R.anim.rotate_loader)
        loadingLogo.startAnimation(animation)
    }

    fun hideLoader(loadingLogo: ImageView, activity: LibraryActivity) {
        // Returns early once the logo is gone, so repeated calls do not start another fade.
        if (loadingLogo.visibility == View.GONE) return

        // With a delay of 0, the block runs on a later pass of the handler's looper, not inside
        // this call.
        handler.postDelayed({
            loadingLogo.clearAnimation()
            val fadeOut = AlphaAnimation(1f, 0f)
            fadeOut.interpolator = AccelerateInterpolator()
            fadeOut.duration = 500

            val animation = AnimationSet(false)
            animation.addAnimation(fadeOut)
            animation.repeatCount = 1
            loadingLogo.animation = animation
            animation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {}

                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    // Once the fade ends, the logo is hidden and the window switches to immersive
                    // fullscreen with a stable layout.
                    loadingLogo.visibility = View.GONE

                    val window = activity.window
                    val decorView = window.decorView
                    val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    decorView.systemUiVisibility = uiOptions
                }

            })
        }, 0)
    }

    fun openSettingsManageShelves(activity: LibraryActivity) {
        // A plain explicit intent with no extras.
        activity.startActivity(Intent(activity, SettingsHandleShelvesActivity::class.java))
    }

}
