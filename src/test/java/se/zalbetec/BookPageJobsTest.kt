/*
 * Drives the book page on a tall screen. Each test logs in as the teacher, opens a book by id and
 * checks what the page shows, what its buttons start and what the test server ends up holding.
 * Helpers walk the decor view tree to find covers and row titles. Their tags carry the book and
 * shelf each view was bound with, so assertions read bound data rather than drawn pixels. Loading,
 * images and downloads finish asynchronously, so waits keep idling the main looper until a
 * condition holds. Tests that override server.answer do so before opening the page, so the first
 * request already sees the override.
 */
package se.zalbetec

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.base.R
import com.base.adapters.BooksAdapter
import com.base.library.LibraryActivity
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.GridActivity
import com.base.views.activities.ShelvesActivity
import com.base.views.activities.settings.SettingsCreateNewShelfActivity
import com.base.views.activities.settings.SettingsHandleShelvesActivity
import com.base.views.widget.BookCoverView
import com.google.gson.Gson
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/** Job 11: the book page — details, favourite, shelves, QR code, download for offline and removal. */
// Tall enough for every row of a screen to be laid out.
@Config(qualifiers = "w480dp-h2000dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BookPageJobsTest : AppTest() {
    /**
     * A getter, so the application is looked up on each use rather than captured when the test
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Root under which downloads are checked, e.g. files/epubs/epub-book-03.zip for an archive or
     * files/unzipped/book-04/p0.png for a page.
     */
    private val files = File(appFiles, "files")

    /** Opens a book's page by its id, as a search hit does. */
    private fun openBook(id: String): BookInfoActivity {
        // Every caller gets a logged-in teacher, so tests that only open a book need no login of
        // their own.
        loginTeacher()
        val page = start(BookInfoActivity::class.java, BookInfoActivity.newInstance(id, app))
        // The toolbar title stays empty until the book is bound, so a non-empty title marks the
        // page as loaded.
        waitFor("book $id") { page.text(R.id.toolbar_title).isNotEmpty() }
        return page
    }

    /**
     * Reads a view's text as a String so it compares with plain strings in assertEquals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * performClick returns true only when a click listener ran, so this fails the test if the view
     * has none.
     */
    private fun Activity.click(id: Int) = assertTrue(findViewById<View>(id).performClick())
    /**
     * Flattens the tree depth-first, parent before children: a plain view gives a one-element
     * list, and a group adds each child's subtree in child order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The covers on screen; each one's tag holds its book and its row's shelf. */
    private fun covers(a: Activity) = views(a.window.decorView).filterIsInstance<BookCoverView>().filter { it.tag != null }
    /**
     * The cast throws if a tag holds anything else; covers() drops untagged covers, so null tags
     * never reach it.
     */
    private val BookCoverView.bookShelf get() = tag as BooksAdapter.BookShelfTag
    /**
     * Climbs from the cover's parent until an ancestor contains the downloaded icon, then checks
     * that icon is visible; firstNotNullOf throws if no ancestor holds one.
     */
    private fun BookCoverView.hasBadge() = generateSequence(parent as View) { it.parent as? View }
        .firstNotNullOf { it.findViewById<View>(R.id.icon_book_is_downloaded) }.visibility == View.VISIBLE

    /** The rows of the book page, by the shelf each row's title is tagged with. */
    private fun rows(page: Activity) = views(page.window.decorView).filter { it.id == R.id.txtTitle }.map { it.tag as Shelf }

    /**
     * Null when no toast has been shown yet.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * The newest dialog must be an AlertDialog or the cast fails; idling afterwards lets the
     * button's work finish before the next assertion.
     */
    private fun pressDialogButton(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        idle()
    }

    /** A new Library screen if it comes to show [shelf] (favourites, downloaded, the user's) holding [books]. */
    private fun library(shelf: String, books: List<String>): LibraryActivity? {
        // A fresh Library screen on each call, so a caller retrying inside waitFor gets a new
        // screen that loads its shelves again.
        val library = start(LibraryActivity::class.java)
        // The inner waitFor throws after 3000 ms; runCatching turns that into null, so an outer
        // waitFor can try again with another screen.
        return library.takeIf { runCatching { waitFor("the library", 3000) { covers(library).on(shelf) == books } }.isSuccess }
    }

    /** Picasso batches its results with a delay on its own looper, which runs on the main looper's clock. */
    private fun waitForImage(view: () -> ImageView): Bitmap {
        // Each try advances 250 ms of looper time so the delayed batch is delivered; the view is
        // looked up anew each time.
        waitFor("an image") { idleFor(250); view().drawable is BitmapDrawable }
        // Callers use the bitmap to decode its pixels or only to know the image arrived.
        return (view().drawable as BitmapDrawable).bitmap
    }

    /**
     * Book ids of the covers whose row shelf has this title, in view-tree order, so comparing with
     * a list checks order too.
     */
    private fun List<BookCoverView>.on(shelfTitle: String) = filter { it.bookShelf.shelf?.title == shelfTitle }.map { it.bookShelf.book.id }

    private fun download(page: BookInfoActivity) {
        // Right after the click the label must read the download string, which this asserts before
        // waiting.
        page.click(R.id.offline)
        assertEquals(page.getString(R.string.download), page.text(R.id.offline))
        // Polls in 100 ms looper steps until the label turns to the offline string, which marks
        // the download as finished.
        waitFor("the download") { idleFor(100); page.text(R.id.offline) == page.getString(R.string.offline) }
    }

    @Test
    fun bookPageShowsDetailsAndRowsThatOpenGridAndBooks() {
        val page = openBook("book-02")
        assertEquals("Sagan om björnen", page.text(R.id.toolbar_title))
        assertEquals("Bo Gran", page.text(R.id.authors))
        assertEquals("Stubbförlaget", page.text(R.id.publisher))
        assertEquals("Björnen går i ide. Ljud på svenska och engelska.", page.text(R.id.summary))
        assertEquals("3 pages", page.text(R.id.nr_of_pages))
        assertEquals("English, Swedish", page.text(R.id.language))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.sound).visibility)
        waitForImage { page.findViewById(R.id.front_cover) }
        // Both conditions are needed: three shelves can be known before any cover is bound.
        waitFor("the rows") { rows(page).size == 3 && covers(page).isNotEmpty() }
        // Reads the row's Shelf tag on each call, so later calls see pages added since.
        fun row(id: String) = rows(page).first { it.id == id }.books!!.map { it.id }
        assertEquals(setOf("Bo Gran", "djur", "natur"), rows(page).map { it.id }.toSet())
        // The author's and the tag's other books, without this one; the natur row's end is on
        // screen, so it pages on by itself and must add no book twice.
        assertEquals(listOf("book-04", "book-06", "book-08", "book-10", "book-12"), row("Bo Gran"))
        // About 400 ms of real time with idling, so a second page of the natur row would have
        // landed before the check.
        repeat(20) { Thread.sleep(20); idle() }
        assertEquals(listOf("book-03", "book-05", "book-07", "book-09"), row("natur"))

        // A row's title opens the grid of its books; a book there opens its own page.
        views(page.window.decorView).first { it.id == R.id.txtTitle && (it.tag as Shelf).id == "djur" }.performClick()
        // The cast fails the test if the click started anything but a grid.
        val grid = startNext() as GridActivity
        waitFor("the grid") { covers(grid).isNotEmpty() }
        covers(grid).first { it.bookShelf.book.id == "book-01" }.performClick()
        val fromGrid = startNext() as BookInfoActivity
        assertEquals("Sagan om räven", fromGrid.text(R.id.toolbar_title))

        // A book on a row opens its own page.
        covers(page).first { it.bookShelf.book.id == "book-04" }.performClick()
        val fromRow = startNext() as BookInfoActivity
        assertEquals("Sagan om haren", fromRow.text(R.id.toolbar_title))
    }

    @Test
    fun theAuthorRowPagesOnByItsAuthor() {
        // Bo Gran has one more book after the five on book-02's author row.
        server.answer = { path, q -> if (path == "client/author/Bo Gran" && q["offset"] == "5") 200 to """[{"_id":"book-13"}]""" else null }
        val page = openBook("book-02")
        waitFor("the rows") { rows(page).size == 3 }
        // Scrolling far past the end brings the author row's last cover into view, which asks for
        // the page after its five books.
        views(page.window.decorView).filterIsInstance<RecyclerView>().first { (it.tag as? Shelf)?.id == "Bo Gran" }.scrollBy(100_000, 0)
        // The row grows from five to six books once that page arrives.
        waitFor("the author's next book") { rows(page).first { it.id == "Bo Gran" }.books!!.size == 6 }
        assertEquals("book-13", rows(page).first { it.id == "Bo Gran" }.books!!.last().id)
    }

    @Test
    fun heartTogglesServerFavouritesAndLibraryShelf() {
        // The start page after login gives the app the user's favourites.
        loginTeacher()
        // The start page fills the cached favourites; waiting on that makes the heart's first
        // state reflect the server.
        start(ShelvesActivity::class.java)
        waitFor("the start page") { Cache.sharedInstance().getFavourites()!!.isNotEmpty() }
        val page = openBook("book-03")
        val heart = page.findViewById<ImageView>(R.id.favourite_icon)
        val favourites = app.getString(R.string.favorites)
        // createdFromResId tells which drawable the heart holds: the not-chosen one before any
        // click.
        assertEquals(R.drawable.icon_valj_favorit, shadowOf(heart.drawable).createdFromResId)

        page.click(R.id.favourite_icon)
        assertEquals(R.drawable.icon_vald_favorit, shadowOf(heart.drawable).createdFromResId)
        // Non-null only when a fresh Library shows exactly these favourites in this order, with
        // the toggled book last, so the server has stored it.
        waitFor("the server's favourites") { library(favourites, listOf("book-02", "book-05", "book-03")) != null }

        page.click(R.id.favourite_icon)
        assertEquals(R.drawable.icon_valj_favorit, shadowOf(heart.drawable).createdFromResId)
        // After the second click, only the two earlier favourites remain.
        waitFor("the server's favourites") { library(favourites, listOf("book-02", "book-05")) != null }
    }

    /** The user's shelves listed by the shelf screen opened from the book page. */
    private fun shelfRows(a: Activity) = a.findViewById<LinearLayout>(R.id.settings_users_shelves_list).let { l ->
        (0 until l.childCount).map { l.getChildAt(it) }
    }

    /**
     * Opens the shelf chooser from the page and waits until the user's shelves are listed.
     */
    private fun openShelves(page: BookInfoActivity): SettingsHandleShelvesActivity {
        page.click(R.id.add_to_shelf_icon)
        val shelves = startNext() as SettingsHandleShelvesActivity
        waitFor("the user's shelves") { shelfRows(shelves).isNotEmpty() }
        return shelves
    }

    @Test
    fun bookGoesOntoChosenOrNewShelfOnce() {
        val page = openBook("book-03")
        var shelves = openShelves(page)
        assertEquals("Läsa i klassen", shelfRows(shelves)[0].findViewById<TextView>(R.id.row_settings_shelf_name).text.toString())
        // Selects the first shelf; the save button then adds the book to it.
        shelfRows(shelves)[0].performClick()
        shelves.click(R.id.save_button)
        waitFor("the book added") { toast() == "The book was added to the shelf" }
        // The app goes back to the book page with CLEAR_TOP, which returns to the existing page
        // instead of stacking a new one.
        val back = shadowOf(app).nextStartedActivity
        assertEquals(BookInfoActivity::class.java.name, back.component!!.className)
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // The server holds it now: choosing that shelf again only says so.
        shelves = openShelves(page)
        // The same shelf again: the server already holds the book, so the toast says so at once.
        // It names the book by title and the shelf with a lower-case first letter.
        shelfRows(shelves)[0].performClick()
        shelves.click(R.id.save_button)
        assertEquals("Sagan om ugglan is already on läsa i klassen", toast())

        // A new shelf made from there gets the book.
        shelves.click(R.id.create_new_shelf_button)
        val create = startNext() as SettingsCreateNewShelfActivity
        create.findViewById<EditText>(R.id.text_input_name_shelf).setText("sagor")
        create.click(R.id.save_button)
        waitFor("the new shelf with the book") { toast() == "The book was added to the shelf" }
        // A fresh Library must show the new shelf holding only this book.
        assertTrue(library("sagor", listOf("book-03")) != null)
    }

    @Test
    fun qrCodePopupSavesPrintsAndShares() {
        val page = openBook("book-03")
        page.click(R.id.icon_qr_code)
        // The QR code opens in a popup window, not a dialog, so its views come from the latest
        // popup's content view.
        val popup = shadowOf(app).latestPopupWindow.contentView
        val qr = waitForImage { popup.findViewById(R.id.qr_code_imageview) }
        // Copies the bitmap's ARGB pixels row by row, the form RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // Decodes the shown image, so the test checks the code itself and not just that an image
        // appeared.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertEquals("https://open.bookshelf.example/books/book-03", text)

        // What the device's media store would take: the images the app inserts.
        val images = (1..2).map { ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.toLong()) }
        // One output stream per URI collects the bytes the app writes there, so each write can be
        // checked.
        val saved = images.map { ByteArrayOutputStream().also { out -> shadowOf(app.contentResolver).registerOutputStream(it, out) } }
        shadowOf(app.contentResolver).setNextDatabaseIdForInserts(1)
        assertTrue(popup.findViewById<View>(R.id.download_qr_code_button).performClick())
        assertEquals("QR code saved", toast())
        // The save wrote image bytes to the first URI.
        assertTrue(saved[0].size() > 0)
        // The saved image's display name is the book title.
        assertEquals("Sagan om ugglan", shadowOf(app.contentResolver).insertStatements[0].contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // Print is checked only for having a click listener.
        assertTrue(popup.findViewById<View>(R.id.print_qr_code_button).performClick())
        assertTrue(popup.findViewById<View>(R.id.share_qr_code_button).performClick())
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The shared stream is the second insert, so sharing stores its own image after the save.
        assertEquals(images[1], share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        assertTrue(saved[1].size() > 0)
    }

    @Test
    fun downloadForOfflineAndRemove() {
        val page = openBook("book-03")
        download(page)
        // A non-empty archive must exist after the download.
        assertTrue(File(files, "epubs/epub-book-03.zip").length() > 0)
        assertTrue(Cache.sharedInstance().isBookDownloaded("book-03"))
        // The !! fails the test if the downloaded shelf never shows just this book within the
        // retries.
        val library = library(app.getString(R.string.library_downloaded_books), listOf("book-03"))!!
        assertTrue(covers(library).first { it.bookShelf.shelf?.id == "downloaded" }.hasBadge())

        // Clicking a downloaded book asks for confirmation; the positive button removes it.
        page.click(R.id.offline)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertFalse(File(files, "epubs/epub-book-03.zip").exists())
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-03"))
        // The label goes back to the download-offline string, not the in-progress download string.
        assertEquals(page.getString(R.string.download_offline), page.text(R.id.offline))
    }

    @Test
    fun downloadAfterAChildPageAgainAfterRemovalAndOfAMissingArchive() {
        val page = openBook("book-04")
        // A book opened from this page and left by back.
        waitFor("the rows") { covers(page).isNotEmpty() }
        // The page is paused while the child runs, as when another screen starts over it.
        controllerOf(page).pause()
        covers(page).first().performClick()
        val child = startNext()
        child.onBackPressed()
        // The child is left by back and finished before the page resumes; the downloads below must
        // work after this round trip.
        stop(child, finished = true)
        controllerOf(page).resume()
        idle()

        // Four unzipped pages, p0 to p3, that this book's download must produce and its removal
        // must delete.
        val pages = (0..3).map { File(files, "unzipped/book-04/p$it.png") }
        download(page)
        assertTrue(pages.all { it.exists() })
        assertTrue(Cache.sharedInstance().isBookDownloaded("book-04"))

        page.click(R.id.offline)
        pressDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertTrue(pages.none { it.exists() })
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-04"))

        // A second download after removal must bring all pages back.
        download(page)
        assertTrue(pages.all { it.exists() })
        assertTrue(Cache.sharedInstance().isBookDownloaded("book-04"))

        // A book whose archive the service lacks does not end on "offline".
        Cache.sharedInstance().bookToShow = Gson().fromJson(
            "{\"_id\":\"book-99\",\"title\":\"Borta\",\"url\":\"${server.baseUrl}cdn/books/book-99/book-99.zip\"}", Book::class.java)
        val missing = start(BookInfoActivity::class.java)
        missing.click(R.id.offline)
        // Waits on the cache's downloading flag, not the label, since the label must not reach
        // offline; the extra 200 ms lets any late label change show.
        waitFor("the download") { idleFor(100); !Cache.sharedInstance().downloadingData }
        idleFor(200)
        // The label stays at the in-progress download string, and the book is not recorded as
        // downloaded.
        assertEquals(missing.getString(R.string.download), missing.text(R.id.offline))
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-99"))
    }
}
