/*
 * Shows one book's detail page: its cover, metadata, audio languages, favourite and shelf
 * controls, a QR-code popup, and horizontal rows of related books. The book comes from Cache, or
 * is fetched by the "book_id" extra and arrives in onBookEvent, which then builds the view.
 * Related books arrive asynchronously as Otto @Subscribe events on the Manager bus, which this
 * page hears only while resumed. Author and tag results become Shelf entries in the shared shelfs
 * list, which the inner Adapter draws one row per shelf. Tag rows are requested one tag at a time,
 * each TagEvent asking for the next, and scrolling a row to its end pages in more books through
 * loadShelf.
 */
package com.base.views.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.base.BuildConfig
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.adapters.StableIdAdapter
import com.base.enums.GAActionEnum
import com.base.events.BookEvent
import com.base.events.BooksFilterEvent
import com.base.events.DownloadZipEvent
import com.base.events.RemoveBookOfflineEvent
import com.base.events.ShelfLoadedEvent
import com.base.events.TagEvent
import com.base.helpers.ToastHelper
import com.base.listeners.OnScrollReachedEndListener
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.reader.BookReaderActivity
import com.base.startActivity
import com.base.utilities.ImageUtils
import com.base.utilities.LanguageUtil
import com.base.views.activities.settings.SettingsHandleShelvesActivity
import com.squareup.otto.Subscribe
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

import java.util.ArrayList
import java.util.Collections
import java.util.Comparator

/**
 * A single click listener serves the whole page: fixed controls are routed by view id, and row
 * content by the tag object stored on the clicked view.
 */
class BookInfoActivity : BaseActivity(), View.OnClickListener{

    /**
     * Rows shown in the list, in the order their events arrived; the Adapter indexes this list
     * directly by position.
     */
    private val shelfs = ArrayList<Shelf>()
    /**
     * Null until Cache or onBookEvent supplies it; the setup methods dereference it with !!, so
     * they must run only after it is set.
     */
    private var book: Book? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var adapter: Adapter? = null
    private var popupWindow: PopupWindow? = null
    /**
     * Index of the next download chunk to request: 0 for the first, 1 after the first chunk
     * succeeds, and back to 0 after the download is deleted.
     */
    private var downloadedChunksCounter:Int = 0
    /**
     * Number of tag requests started so far, which is also the index of the next tag to request.
     */
    private var tagsCounter:Int = 0
    /**
     * When Cache holds a book it wins over any "book_id" extra and the view is built at once;
     * otherwise the view waits for onBookEvent. With neither a cached book nor a non-empty
     * book_id, nothing is built.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_book_info)
        findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)

        // Arabic device languages get a separate back-arrow drawable.
        if (LanguageUtil.isDeviceLanguageArabic())
            findViewById<ImageView>(R.id.icon_back).setImageDrawable(ContextCompat.getDrawable(this.applicationContext, R.drawable.icon_action_back_ara))

        book = Cache.sharedInstance().bookToShow
        if (book != null){
            initView()
        } else {
            val bookId = intent.getStringExtra("book_id")
            if (!bookId.isNullOrEmpty())
                Manager.sharedInstance().getBookById(bookId)
        }
    }

    override fun loadInitialData() {
        // No initial data to load
    }

    /**
     * The bus is registered only between onResume and onPause, so events posted while paused never
     * reach this screen. The page keeps its own book and puts it back into Cache on every resume:
     * a book page opened from this one clears Cache on back, and LoadZipTask and the shelf screens
     * read the book from Cache. The cover is re-enabled because launchBook disables it to stop a
     * double launch.
     */
    override fun onResume() {
        Manager.sharedInstance().bus().register(this)
        super.onResume()
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // If the page has no book of its own yet, it adopts whatever Cache holds, which may still
        // be null.
        book?.let { Cache.sharedInstance().bookToShow = it } ?: run { book = Cache.sharedInstance().bookToShow }
        findViewById<ImageView>(R.id.front_cover).setClickable(true)
    }

    /**
     * The QR popup and its dimming overlay are closed here, so neither is still showing when the
     * page comes back.
     */
    override fun onPause() {
        Manager.sharedInstance().bus().unregister(this)
        popupWindow?.dismiss()
        findViewById<RelativeLayout>(R.id.overlay).visibility = View.GONE

        super.onPause()
    }

    /**
     * initView also runs again from onBookEvent, and each run builds a new row adapter and starts
     * the shelf requests again.
     */
    private fun initView(){
        setupToolbar()
        setupTopBookCover()
        setupInfoTexts()
        setupLanguage()
        setupFavourite()
        setupAddToShelf()
        setupShelves()
    }

    /**
     * Clearing Cache after super means the page underneath, on its resume, puts back its own book
     * instead of finding this one.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        Cache.sharedInstance().bookToShow = null
    }

    /**
     * Both checks run for every click. The favourite and shelf icons carry a Book tag, which
     * matches neither tag branch, so only their id branch acts. Row titles carry a Shelf, set in
     * onBindShelfViewHolder, so they open the shelf grid.
     */
    override fun onClick(v: View) {
        when (v.getId()) {
            R.id.toolbar_arrow_back -> onBackPressed()
            R.id.front_cover -> launchBook()
            R.id.offline_icon -> makeBookOffline()
            R.id.offline -> makeBookOffline()
            R.id.favourite_icon -> toggleFavorite()
            R.id.add_to_shelf_icon -> toggleShelf()
        }

        if (v.tag is BooksAdapter.BookShelfTag) {
            val book = (v.tag as BooksAdapter.BookShelfTag).book
            showBook(book,(v.tag as BooksAdapter.BookShelfTag).shelf)
        } else if (v.tag is Shelf) {
            showShelf(v.tag as Shelf)
        }
    }

    /**
     * A downloaded book only gets a confirmation dialog here, and deletion happens in its positive
     * button. Otherwise the label changes to "download" and the chunk at the current counter is
     * requested, with the remaining progress handled in onDownloadZipEvent.
     */
    private fun makeBookOffline(){
        val cache = Cache.sharedInstance()
        if (cache.isBookDownloaded(book!!.id)){
            //Remove the book
            val title = getString(R.string.book_info_remove_book_title)
            val removeBookFormat = getString(R.string.book_info_remove_book_message)
            var message = String.format(removeBookFormat, book!!.title)
            val nameOfButton = getString(R.string.delete)
            showAlertDialog(title, message, nameOfButton)
        } else {
            findViewById<TextView>(R.id.offline).setText(getString(R.string.download))
            Manager.sharedInstance().downloadBook(book, downloadedChunksCounter, false)
        }
    }

    /**
     * Cache is set before the new page starts, so its onCreate finds the book without fetching.
     * The tracking label reads, for example, "Book: 12, Shelf: 7" from a row and "Book: 12"
     * without a shelf, and the action changes with it.
     */
    private fun showBook(book: Book, shelf: Shelf?) {
        Cache.sharedInstance().bookToShow = book
        val intentBook = newInstance(this)
        intentBook.putExtra("BOOK", book)
        startActivity(intentBook)
        //Show book
        var gaAction = if (shelf != null) GAActionEnum.CLICK_BOOK_IN_SHELF else GAActionEnum.CLICK_BOOK_IN_SEARCH
        var gaLabel = "Book: " + book.id
        if (shelf != null){
            gaLabel += ", Shelf: " + shelf.id
        }
        TrackingManager.sharedInstance().sendGAEvent(gaAction, gaLabel)
    }

    /**
     * shelf.id must be non-null: it is forced with !! both for the label and for the author grid.
     */
    private fun showShelf(shelf: Shelf) {
        val gaLabel = "Shelf: " + shelf.id!!
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_TAG_OF_SHELF, gaLabel)
        // The same-author row's grid pages by the author, the others by their tag.
        if (shelf.id == book?.author) {
            startActivity(GridActivity.createInstanceFromFilter(this, TYPE_AUTHOR, shelf.id!!, shelf.books))
        } else {
            startActivity(GridActivity.createInstanceFromTag(this, shelf))
        }
    }

    /**
     * The QR icon is made visible here, and tapping it builds a fresh popup each time.
     */
    private fun setupToolbar(){
        val titleToolBar = findViewById<TextView>(R.id.toolbar_title)
        titleToolBar.setText(book!!.title)

        findViewById<ImageView>(R.id.icon_qr_code).visibility = (View.VISIBLE)
        findViewById<ImageView>(R.id.icon_qr_code).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                createQRCode()
            }
        })
    }

    /**
     * The overlay dims the page behind the popup. Tapping the overlay or the popup's close icon
     * dismisses the popup and hides the overlay together, as onPause also does.
     */
    private fun createQRCode(){
        findViewById<RelativeLayout>(R.id.overlay).visibility = (View.VISIBLE)

        val layoutInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val layout = layoutInflater.inflate(R.layout.popup_qr_code, null)

        // getDimension returns pixels as a Float, and toInt truncates it, so 300.7 becomes a
        // 300-pixel square popup.
        val popupSize = resources.getDimension(R.dimen.book_info_qr_container).toInt()
        popupWindow = PopupWindow(layout, popupSize, popupSize)

        findViewById<RelativeLayout>(R.id.overlay).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                popupWindow?.dismiss()
                findViewById<RelativeLayout>(R.id.overlay).visibility = (View.GONE)
            }
        })

        // Kept as a Float, so the query reads "?size=300.0x300.0" for a 300-pixel dimension, with
        // the book page URL appended as data.
        val size = resources.getDimension(R.dimen.book_info_qr_container)
        val bookUrl = "https://open.bookshelf.example/books/" + book?.id
        val url = BuildConfig.URL_QR_CODE + "?size=" + size + "x" + size + "&data="+bookUrl
        val qrCodeImageView = layout.findViewById<ImageView>(R.id.qr_code_imageview)
        // The first attempt uses only Picasso's local cache; on a cache miss, onError loads the
        // same URL from the network.
        Picasso.get().load(url).networkPolicy(NetworkPolicy.OFFLINE).into(qrCodeImageView, object: Callback{
            override fun onSuccess() {

            }

            override fun onError(e: Exception) {
                Picasso.get().load(url).into(qrCodeImageView)
            }

        })


        // Each button reads the bitmap from the image view at click time, so it uses whatever
        // image the view holds by then. book?.title!! throws when the book has no title.
        layout.findViewById<Button>(R.id.download_qr_code_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val bitmap = ImageUtils.getBitmap(qrCodeImageView)
                val imageUrl = ImageUtils.saveImage(contentResolver, bitmap, book?.title!!, this@BookInfoActivity)
                if (imageUrl.isNullOrEmpty()){
                    ToastHelper.createAndShowShortToast(getString(R.string.book_info_qr_code_downloaded_failed))
                } else {
                    ToastHelper.createAndShowShortToast(getString(R.string.book_info_qr_code_downloaded))
                }
                // Sent as the tracking value: 1 when the save returned a non-empty location, 0
                // otherwise.
                var success = 0L
                if (!imageUrl.isNullOrEmpty()){
                    success = 1
                }
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.DOWNLOAD_QR_CODE, book?.id ?: "", success)
            }
        })


        layout.findViewById<Button>(R.id.print_qr_code_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val bitmap = ImageUtils.getBitmap(qrCodeImageView)
                ImageUtils.printImage(bitmap, book?.title!!, this@BookInfoActivity)
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.PRINT_QR_CODE, book?.id ?: "")
            }
        })


        layout.findViewById<Button>(R.id.share_qr_code_button).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                val bitmap = ImageUtils.getBitmap(qrCodeImageView)
                ImageUtils.shareImage(bitmap, book?.title!!, this@BookInfoActivity)
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.SHARE_QR_CODE, book?.id ?: "")
            }
        })

        layout.findViewById<ImageView>(R.id.icon_close_popup).setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                popupWindow?.dismiss()
                findViewById<RelativeLayout>(R.id.overlay).visibility = (View.GONE)
            }
        })

        // The popup is centred over root_view, and every opening is tracked with the book id, or
        // "" if there is none.
        popupWindow?.showAtLocation(findViewById<RelativeLayout>(R.id.root_view), Gravity.CENTER, 0, 0)
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CREATE_QR_CODE, book?.id ?: "")
    }

    /**
     * Tapping the cover launches the reader. The full cover is tried from Picasso's offline cache
     * first, and on a miss the thumbnail is loaded from the network instead.
     */
    private fun setupTopBookCover() {
        findViewById<ImageView>(R.id.front_cover).setOnClickListener(this)
        Picasso.get().load(book!!.getFrontcover()).networkPolicy(NetworkPolicy.OFFLINE).into(findViewById<ImageView>(R.id.front_cover), object: Callback {
            override fun onError(e: Exception) {
                Picasso.get().load(book!!.frontcoverThumbnail).into(findViewById<ImageView>(R.id.front_cover))
            }

            override fun onSuccess() {

            }
        })
    }

    /**
     * The sound label and icon are only ever made visible here, and only when the book has sound.
     */
    private fun setupInfoTexts(){
        findViewById<TextView>(R.id.authors).setText(book!!.author)
        findViewById<TextView>(R.id.publisher).setText(book!!.publisher)
        findViewById<TextView>(R.id.summary).setText(book!!.summary)
        findViewById<TextView>(R.id.nr_of_pages).setText(getString(R.string.book_number_of_pages, book!!.getNumberOfPages()))

        findViewById<TextView>(R.id.offline).setOnClickListener(this);
        findViewById<ImageView>(R.id.offline_icon).setOnClickListener(this);

        // Shown only for books with sound; nothing here hides them for books without it.
        if (book!!.hasSound()){
            findViewById<TextView>(R.id.sound).visibility = (View.VISIBLE)
            findViewById<ImageView>(R.id.sound_icon).visibility = (View.VISIBLE)
        }
    }

    /**
     * The language row is made visible only in the two branches below. A downloadable book lists
     * all its audio languages; otherwise its single audio language is shown, if it has one.
     */
    private fun setupLanguage(){
        if (book!!.isAudioDownloadable){
            // Forced with !!, so a book marked audio-downloadable must have a language with an
            // audio list.
            val audioLanguages = book!!.language?.audioLanguages!!
            // Sorts the book's own list in place by localized name using String.compareTo, which
            // is case-sensitive and not locale-aware. If the codes localize to "Swedish" and
            // "English", the list ends up English first.
            Collections.sort(audioLanguages, object : Comparator<String> {
                override fun compare(language1: String, language2: String): Int {
                    val language1LocalizedString = LanguageUtil.getLanguageFromCode(language1, applicationContext)
                    val language2LocalizedString = LanguageUtil.getLanguageFromCode(language2, applicationContext)
                    return language1LocalizedString.compareTo(language2LocalizedString)
                }
            })

            val languageStringBuilder = StringBuilder()
            for (index in 0 until audioLanguages.size){
                val audioLanguageCode = audioLanguages[index]
                val audioLanguage = LanguageUtil.getLanguageFromCode(audioLanguageCode, applicationContext)
                languageStringBuilder.append(audioLanguage)
                // A separator goes only between names, so three languages give "A, B, C" with
                // nothing trailing.
                if (index < audioLanguages.size - 1)
                    languageStringBuilder.append(", ")
            }
            findViewById<TextView>(R.id.language).setText(languageStringBuilder.toString())
            findViewById<TextView>(R.id.language).visibility = (View.VISIBLE)
            findViewById<TextView>(R.id.language_label).visibility = (View.VISIBLE)
        } else if (book!!.language != null && book!!.language!!.audio != null) {
            val languageToShow = LanguageUtil.getLanguageFromCode(book!!.language!!.audio!!, applicationContext)
            findViewById<TextView>(R.id.language).setText(languageToShow)
            findViewById<TextView>(R.id.language).visibility = (View.VISIBLE)
            findViewById<TextView>(R.id.language_label).visibility = (View.VISIBLE)
        }
    }

    /**
     * The icon's tag holds the book, and toggleFavorite and updateFavoriteAppearance read the book
     * from that tag rather than from the field.
     */
    private fun setupFavourite() {
        findViewById<ImageView>(R.id.favourite_icon).setTag(book)
        findViewById<ImageView>(R.id.favourite_icon).setOnClickListener(this)
        updateFavoriteAppearance()
    }

    private fun setupAddToShelf(){
        findViewById<ImageView>(R.id.add_to_shelf_icon).setTag(book)
        findViewById<ImageView>(R.id.add_to_shelf_icon).setOnClickListener(this)
        updateShelfAppearance()
    }

    private fun setupShelves() {
        linearLayoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recycler_view).setLayoutManager(linearLayoutManager)

        adapter = Adapter()
        findViewById<RecyclerView>(R.id.recycler_view).setAdapter(adapter)
        findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)

        findViewById<RecyclerView>(R.id.recycler_view).setNestedScrollingEnabled(false);

        loadShelves();
    }

    /**
     * The icon is refreshed right after the toggle by asking Manager for the book's favourite
     * state again.
     */
    private fun toggleFavorite() {
        val favoriteButton = findViewById<ImageView>(R.id.favourite_icon)
        val book: Book = favoriteButton.tag as Book
        Manager.sharedInstance().toggleFavorite(book)
        updateFavoriteAppearance()
    }

    private fun updateFavoriteAppearance() {
        val favoriteButton = findViewById<ImageView>(R.id.favourite_icon)
        val book = favoriteButton.tag as Book
        val icon = if (Manager.sharedInstance().isBookFavourite(book)) R.drawable.icon_vald_favorit else R.drawable.icon_valj_favorit
        findViewById<ImageView>(R.id.favourite_icon).setImageDrawable(this.applicationContext.getDrawable(icon))
    }

    /**
     * The SHELF extra decides the action: opened from one of the user's own shelves, the book is
     * removed from that shelf; in every other case the shelf settings screen opens. shelf.id is
     * forced with !!.
     */
    private fun toggleShelf(){
        val shelfButton = findViewById<ImageView>(R.id.add_to_shelf_icon)
        val book: Book = shelfButton.tag as Book
        val shelf = intent.getParcelableExtra<Shelf>(SHELF)
        val isUsersShelf = shelf != null && shelf.isUsers
        if (isUsersShelf) {
            Manager.sharedInstance().removeBookFromShelf(shelf.id!!, book.id)
            val gaLabel = "Book: " + book.id + ", Shelf: " + shelf.id
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_REMOVE_FROM_SHELF, gaLabel)
        } else {
            startActivity(Intent(this, SettingsHandleShelvesActivity::class.java))
        }
    }

    /**
     * The icon is icon_add in every state.
     */
    private fun updateShelfAppearance(){
        val icon = R.drawable.icon_add
        findViewById<ImageView>(R.id.add_to_shelf_icon).setImageDrawable(this.applicationContext.getDrawable(icon))
    }

    /**
     * The reader receives this page's own intent extras, or an empty Bundle when there are none,
     * so whatever opened this page reaches the reader unchanged.
     */
    private fun launchBook() {
        if (book == null) {
            return
        }
        findViewById<ImageView>(R.id.front_cover).setClickable(false)
        val gaLabel = "Book: " + book!!.id
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_OPEN_BOOK, gaLabel)
        val bundle = intent.extras ?: Bundle()
        startActivity(BookReaderActivity::class.java, bundle)
    }

    /**
     * Only the positive button acts. A failed delete (status false) changes nothing and shows no
     * message.
     */
    private fun showAlertDialog(title: String, message: String, nameOfButton: String) {
        val dialogBuilder = AlertDialog.Builder(this)

        dialogBuilder.setTitle(title)
        dialogBuilder.setMessage(message)
        dialogBuilder.setPositiveButton(nameOfButton, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val status = Manager.sharedInstance().deleteBook(book!!)
                if (status) {
                    // A later download starts again from the first chunk.
                    downloadedChunksCounter = 0
                    val text = getString(R.string.book_info_book_removed_message)
                    ToastHelper.createAndShowShortToast(text)
                    findViewById<TextView>(R.id.offline).setText(getString(R.string.download_offline))
                    Manager.sharedInstance().bus().post(RemoveBookOfflineEvent(status))
                    TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.DELETED_OFFLINE_BOOK, "From: settings, book_info: " +book!!.id)
                }
            }
        })
        dialogBuilder.setNegativeButton(getString(R.string.cancel), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                dialog.dismiss()
            }
        })

        val alertDialog = dialogBuilder.create()
        alertDialog.show()
    }

    /**
     * The download runs in two chunks. The first successful event, with the counter at 0, raises
     * it to 1 and requests chunk 1. Any later success only relabels the button, after a 100 ms
     * delay. Removing the download resets the counter. LoadZipTask reports a missing archive as
     * a success without content, which must not end on "offline".
     */
    @Subscribe fun onDownloadZipEvent(event: DownloadZipEvent) {
        if (event.wasSuccessful() && event.containsContent()) {
            if (downloadedChunksCounter == 0){
                downloadedChunksCounter++
                Manager.sharedInstance().downloadBook(book, downloadedChunksCounter, false)
            } else {
                Handler().postDelayed(object: Runnable {
                    override fun run() {
                        findViewById<TextView>(R.id.offline).setText(getString(R.string.offline))
                    }
                }, 100)
            }

        }
    }

    /**
     * The author request uses the adapter's item count as its offset, which equals shelfs.size
     * because headerCount is 0. On a first build with no rows, that is offset 0.
     */
    private fun loadShelves() {

        val book = book!!
        //Books with same author
        if (book.author != null && book.author!!.isNotEmpty()){
            val offset = adapter!!.itemCount
            Manager.sharedInstance().getBooksByFilter(TYPE_AUTHOR, book.author!!, offset)
        }

        //Books with same illustrator
        if (book.illustrator != null && book.illustrator!!.isEmpty()){

        }

        //Books with same tags
        if (book.tags != null && book.tags!!.size > 0){
            // Only the first tag is requested here; the later ones are chained from onTagEvent.
            loadTagShelves(0)
        }

    }

    /**
     * The counter advances before the request. After loadTagShelves(0) it is 1, so the next
     * TagEvent asks for index 1. A null or empty tag sends no request, but the counter still moves
     * past it.
     */
    private fun loadTagShelves(index: Int){
        tagsCounter++
        val tag = book?.tags?.get(index)
        if (!tag.isNullOrEmpty()) {
            Manager.sharedInstance().getBooksWithTag(tag, 0)
        }
    }

    @Subscribe fun onBooksFilterEvent(event: BooksFilterEvent) {

        // Failed results, empty results and results holding only the current book add nothing.
        // filterOutCurrentBook removes the current book from the event's own list.
        if (!event.isSuccess)
            return

        val books = event.books

        if (books == null || books.isEmpty())
            return

        val booksWithoutCurrentBook = filterOutCurrentBook(books)

        if (booksWithoutCurrentBook.isEmpty()) {
            return
        }

        // Only author results build a shelf here, keyed by the author name; a later page of that
        // row is appended to it, each book once (the row's offset leaves out the current book).
        if(TextUtils.equals(BookInfoActivity.TYPE_AUTHOR, event.filter)){
            // The author row is found by its id, which is set to the author name when the row is
            // created below.
            val authorShelf = shelfs.firstOrNull { it.id == book!!.author }
            if (authorShelf != null) {
                booksWithoutCurrentBook.forEach { authorShelf.appendBook(it) }
                notifyDataSetChanged()
                return
            }
            // A first author result creates the row, titled from a string resource and keyed by
            // the author.
            var shelf = Shelf()
            shelf.books = booksWithoutCurrentBook
            shelf.title = getString(R.string.book_info_same_author_title)
            shelf.id = book!!.author

            shelfs.add(shelf)
            notifyDataSetChanged()
        }
    }

    /**
     * The next tag is requested before the result is checked, so a failed or empty tag does not
     * stop the chain. With 3 tags: the first event requests index 1 (counter 2), the second
     * requests index 2 (counter 3), and the third stops because 3 < 3 is false. Paging results
     * from loadShelf are also TagEvents and advance the chain in the same way.
     */
    @Subscribe
    fun onTagEvent(event: TagEvent) {
        val tagsSize = book?.tags?.size ?: 0
        if (tagsCounter < tagsSize) {
          loadTagShelves(tagsCounter)
        }
        if (!event.isSuccess)
            return

        val books = event.books
        if (books == null || books.isEmpty())
            return

        //Set books for existing shelf
        var shelfFound = false
        // The loop stops at the first matching shelf, so a tag adds books to at most one row.
        loop@ for (shelf in shelfs){
            if (shelf.books == null)
                continue

            // A shelf matches by id equal to the event tag, and only if it already holds books.
            // The row's offset counts its books without the current one, so the next page starts
            // one book early: append each book once, leaving out the current book.
            if (shelf.books!!.size > 0 && shelf.id == event.tag) {
                filterOutCurrentBook(event.books!!).forEach { shelf.appendBook(it) }
                notifyDataSetChanged()
                shelfFound = true
                break@loop
            }
        }
        //Create shelf instance
        if (!shelfFound) {
            val shelf = Shelf()
            val booksWithoutCurrentBook = filterOutCurrentBook(event.books!!)
            if (!booksWithoutCurrentBook.isEmpty()) {
                shelf.books = booksWithoutCurrentBook
                shelf.title = event.tag
                shelf.id = event.tag!!
                shelfs.add(shelf)
                notifyDataSetChanged()
            }
        }
    }

    /**
     * This is the answer to getBookById from onCreate. The book is stored in Cache and in the
     * field before initView, because the setup methods read the field.
     */
    @Subscribe
    fun onBookEvent(event: BookEvent) {

        if (!event.isSuccess)
            return

        if (!event.containsContent)
            return

        Cache.sharedInstance().bookToShow = event.book
        book = event.book
        initView()
    }

    /**
     * Filters in place and returns the same list, matching by id, so every copy of the current
     * book is removed. For example, [A, current, B] becomes [A, B].
     */
    private fun filterOutCurrentBook(booksToFilter: ArrayList<Book>): ArrayList<Book> {
        val booksToRemove = ArrayList<Book>()
        for (book in booksToFilter){
            if (book.id == this.book?.id){
                booksToRemove.add(book)
            }
        }
        booksToFilter.removeAll(booksToRemove)

        return booksToFilter
    }

    /**
     * Handler() binds to the calling thread's Looper. The adapter refresh runs on a later pass of
     * that loop, not inside the event callback.
     */
    private fun notifyDataSetChanged() {
        Handler().post(object: Runnable {
            override fun run() {
                adapter?.notifyDataSetChanged()
            }
        })
    }

    /**
     * Pages a shelf from its current book count, so a shelf holding 20 books asks for offset 20.
     * The same-author row (its id is the author) pages by the author filter, the others by tag.
     */
    private fun loadShelf(shelf: Shelf) {
        val offset = shelf.booksCount
        if (shelf.id == book?.author) {
            Manager.sharedInstance().getBooksByFilter(TYPE_AUTHOR, shelf.id!!, offset)
        } else {
            Manager.sharedInstance().getBooksWithTag(shelf.id!!, offset)
        }
    }

    /**
     * The row is matched with indexOf, so Shelf.equals decides which row gets the books. The
     * event's books are appended as they come, without filterOutCurrentBook.
     */
    @Subscribe
    fun onShelfLoadedEvent(event: ShelfLoadedEvent) {
        if (!event.isSuccess)
            return

        val shelf = event.shelf
        if (shelf == null || shelf.books == null || shelf.books!!.size == 0)
            return

        val index = shelfs.indexOf(shelf)
        if (index != -1){
            shelfs[index].books!!.addAll(shelf.books!!)
            notifyDataSetChanged()
        }
    }


    /**
     * Draws one row per shelf. Stable ids come from the shelf ids, with a null id mapped to "".
     * headerCount is 0, so each adapter position is the index into shelfs.
     */
    private inner class Adapter() : StableIdAdapter<RecyclerView.ViewHolder>() {

        override fun getId(position: Int): String {
            return shelfs[position - headerCount].id ?: ""
        }

        init {
            setHasStableIds(true)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            when (viewType) {
                ShelfViewHolder.VIEW_TYPE -> return ShelfViewHolder(parent)
                else -> throw IllegalArgumentException("unknown view type: " + viewType)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ShelfViewHolder) {
                onBindShelfViewHolder(holder, position - headerCount)
            }
        }

        /**
         * The title is tagged with its shelf so onClick can open the grid. A shelf that
         * shouldBeVisible rejects is collapsed to height 0 but stays in the list.
         */
        private fun onBindShelfViewHolder(holder: ShelfViewHolder, position: Int) {
            val context = holder.itemView.context
            val shelf = shelfs[position]

            holder.title.setText(shelf.getDisplayTitle(context))

            holder.title.setTag(shelf)
            holder.title.setOnClickListener(this@BookInfoActivity)
            var height = if (shelf.shouldBeVisible()) ViewGroup.LayoutParams.WRAP_CONTENT else 0
            holder.itemView.layoutParams.height = height
            holder.itemView.postInvalidate()

            // Each holder builds its inner BooksAdapter only once; a recycled holder just swaps
            // the shelf into its existing adapter.
            if (holder.recyclerView.adapter == null) {
                holder.recyclerView.adapter = BooksAdapter(shelf, this@BookInfoActivity)
            } else {
                val shelfAdapter = holder.recyclerView.adapter as BooksAdapter
                shelfAdapter.setShelf(shelf)
            }

            // The shelf in the tag tells shelfListener which shelf to page when this row is
            // scrolled to its end.
            holder.recyclerView.tag = shelf
            holder.listener = shelfListener
        }

        private val headerCount: Int
            get() = 0

        override fun getItemCount(): Int {
            return shelfs.size + headerCount
        }

        override fun getItemViewType(position: Int): Int {
            return ShelfViewHolder.VIEW_TYPE
        }
    }

    /**
     * Views whose tag is not a Shelf are ignored; a Shelf tag is paged by loadShelf.
     */
    private val shelfListener = object : ShelfViewHolder.OnReachedEndListener {
        override fun onReachedEnd(recyclerView: RecyclerView) {
            val tag = recyclerView.getTag()
            if (tag is Shelf) {
                loadShelf(tag)
            }
        }
    }

    /**
     * Each holder is a titled horizontal list. The scroll listener forwards reaching the end to
     * whatever listener the last bind assigned, and does nothing before the first bind.
     */
    private class ShelfViewHolder internal constructor(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_shelf, parent, false)) {

        internal var listener: OnReachedEndListener? = null
        internal var title: TextView
        internal var recyclerView: RecyclerView

        init {
            title = itemView.findViewById(R.id.txtTitle)
            recyclerView = itemView.findViewById(R.id.recycler_view)

            recyclerView.setLayoutManager(LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false))

            recyclerView.addOnScrollListener(object : OnScrollReachedEndListener(recyclerView) {

                override fun onReachedEnd() {
                    if (listener != null) {
                        listener!!.onReachedEnd(recyclerView)
                    }
                }
            })
        }

        internal interface OnReachedEndListener {
            fun onReachedEnd(recyclerView: RecyclerView)
        }

        companion object {
            /**
             * The only view type; onCreateViewHolder throws IllegalArgumentException for any
             * other.
             */
            val VIEW_TYPE = 1
        }
    }

    /**
     * SHELF is the extra key read by toggleShelf. TYPE_AUTHOR is both the filter sent for the
     * same-author row and the value onBooksFilterEvent compares against.
     */
    companion object {
        private val SHELF = "SHELF"

        fun newInstance(context: Context): Intent {
            return Intent(context, BookInfoActivity::class.java)
        }

        /**
         * onCreate reads book_id only when Cache holds no book, since a cached book takes
         * precedence.
         */
        fun newInstance(bookId: String, context: Context): Intent {
            val newInstance = Intent(context, BookInfoActivity::class.java)
            newInstance.putExtra("book_id", bookId)

            return newInstance
        }

        val TYPE_TAG = "TAG"
        val TYPE_AUTHOR = "author"
        val TYPE_ILLUSTRATOR = "illustrator"

        val KEY_LANGUAGE_CODE = "language_code"
    }
}
