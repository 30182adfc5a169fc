/*
 * Drives the book reader from a book's page: page loading for EPUB and ZIP books, audio playback
 * and its controls, page turns by swipe and by slider, right-to-left and landscape layouts,
 * languages, history, statistics uploads, and failures of network, storage and downloads. device
 * sets up free space and records each MediaPlayer created, so playing can check the newest one.
 * openReader logs in, opens a book page and returns the reader started from its cover. Tests that
 * change what the service returns go through withService, which restarts the service afterwards,
 * and zip builds the archives they serve.
 */
package se.zalbetec

import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import bookservice.BookServiceServer
import com.base.R
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.helpers.SnappyDBHelper
import com.base.managers.Manager
import com.base.models.Cache
import com.base.reader.BookReaderActivity
import com.base.statistics.BookAudioLanguageSelected
import com.base.utilities.PasswordUtil
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.settings.SettingsHandleReadingActivity
import kotlinx.android.synthetic.main.layout_book_reader_activity.*
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Job 12: the reader, opened from the book page — pages, audio, languages, history, statistics. */
class ReaderJobsTest : AppTest() {
    /**
     * Where the reader keeps each unpacked EPUB and downloaded zip, under the app's files
     * directory; the tests check files there directly.
     */
    private val epubs = "${appFiles.path}/files/epubs/"
    /**
     * Each MediaPlayer created during a test, in creation order; filled by the create listener
     * registered in device.
     */
    private val players = ArrayList<MediaPlayer>()

    @Before
    fun device() {
        // What a device has: free space, and audio files the player can read (one second each).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200_000, 200_000, 200_000)
        // Each data source reports a 1000 ms duration and a preparation delay of 0, so page audio
        // is prepared at once and ends after one second of idle time.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /** Opens book [id]'s page and taps its cover; the book page is covered by the reader. */
    private fun openReader(id: String, beforeTap: () -> Unit = {}): BookReaderActivity {
        loginTeacher()
        val page = start(BookInfoActivity::class.java, BookInfoActivity.newInstance(id, RuntimeEnvironment.getApplication()))
        // Waits until the cache holds this book as the one to show, so the cover tap acts on the
        // loaded page.
        waitFor("the book page") { Cache.sharedInstance().bookToShow?.id == id }
        // Runs after the page is loaded but before the tap; the offline test cuts the connection
        // here.
        beforeTap()
        page.findViewById<View>(R.id.front_cover).performClick()
        stop(page)
        return startNext() as BookReaderActivity
    }

    /**
     * Pages count as shown once the pager has any child; the wait is allowed up to 20 seconds.
     */
    private fun waitForPages(reader: BookReaderActivity) =
        waitFor("the pages", 20_000) { reader.book_reader_viewpager.childCount > 0 }

    /**
     * Collects the last loaded URL of every WebView under v, depth first; a WebView that has
     * loaded nothing adds no entry.
     */
    private fun urls(v: View): List<String> = when (v) {
        is WebView -> listOfNotNull(shadowOf(v).lastLoadedUrl)
        is ViewGroup -> (0 until v.childCount).flatMap { urls(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun swipe(v: View, fromX: Float, toX: Float) {
        val y = v.height / 2f
        var t = 0L
        // Each event is obtained with down time 0 and event time t, then t moves on by 10 ms, so a
        // gesture's seven events run at 0, 10, … 60 ms.
        fun touch(action: Int, x: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0).also { t += 10 })
        touch(MotionEvent.ACTION_DOWN, fromX)
        // Five moves in equal steps: from 90 to 10 on a 100-pixel view they land at 74, 58, 42, 26
        // and 10.
        for (i in 1..5) touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5)
        touch(MotionEvent.ACTION_UP, toX)
        idle()
    }

    /** Taps a slider at its right end, i.e. its highest value. */
    private fun tapEnd(v: View) = swipe(v, v.width - 1f, v.width - 1f)

    /**
     * True only when the newest player exists, has path as its data source and is playing; with no
     * player yet the null is unequal to true and gives false.
     */
    private fun playing(path: String) = players.lastOrNull()?.let {
        shadowOf(it).dataSource == DataSource.toDataSource(path) && it.isPlaying
    } == true

    @Test
    fun epubOpensFromBookPageAndPlaysPageAfterPageWithPause() {
        val reader = openReader("book-01")
        waitForPages(reader)
        assertEquals("Sagan om räven", reader.book_title.text.toString())
        val page1 = "${epubs}book-01/OEBPS/p1.xhtml"
        assertTrue(File(page1).exists())
        assertTrue(urls(reader.book_reader_viewpager).contains("file:///$page1"))
        waitFor("page 1's audio") { playing("${epubs}book-01/OEBPS/audio/p1.wav") }

        // Pause stops the newest player and shows the overlay; play resumes that same player.
        reader.icon_pause.performClick()
        idle()
        assertFalse(players.last().isPlaying)
        assertEquals(View.VISIBLE, reader.book_reader_overlay.visibility)
        reader.icon_play.performClick()
        idle()
        assertTrue(players.last().isPlaying)

        // The page's audio ends: with automatic flip on, the next page follows and plays.
        idleFor(1000)
        waitFor("the automatic page flip") { reader.book_reader_viewpager.currentItem == 1 }
        assertTrue(reader.page_seek_title.text.startsWith("Page 1 "))
        waitFor("page 2's audio") { playing("${epubs}book-01/OEBPS/audio/p2.wav") }
    }

    @Test
    fun soundIconCyclesAndSpeedSliderAreKept() {
        val reader = openReader("book-01")
        waitForPages(reader)
        // Three taps of the sound icon, recording after each tap the manager's state and the label
        // shown; the expected order is sound off, manual flip, automatic flip.
        val states = (1..3).map {
            reader.icon_sound.performClick()
            Manager.sharedInstance().stateForSoundAndPageFlip to reader.sound_text.text.toString()
        }
        assertEquals(listOf(
            SoundAndPageFlipStateEnum.SOUND_DISABLED to "No sound",
            SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP to "Manual page flip",
            SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP to "Automatic page flip"), states)
        // Two more taps continue the cycle from automatic flip: sound off, then manual page flip,
        // which the settings screen later shows as sound on and automatic flip off.
        reader.icon_sound.performClick()
        reader.icon_sound.performClick()
        // With manual page flip the page stays when its audio ends.
        waitFor("page 1's audio") { playing("${epubs}book-01/OEBPS/audio/p1.wav") }
        idleFor(1000)
        // The audio ends within the one second of idleFor; the sleep and idle give any flip time
        // to happen before the pager is checked to still be on item 0.
        Thread.sleep(2500)
        idle()
        assertEquals(0, reader.book_reader_viewpager.currentItem)

        reader.icon_pause.performClick()
        idle()
        tapEnd(reader.reading_speed_slider)
        // 1f is passed as the default, so the check needs the slider tap to have stored 2.
        val kept = SharedPreferenceUtil.sharedInstance(reader).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SPEED, 1f)
        assertEquals(2f, kept, 0.01f)

        reader.icon_settings.performClick()
        val settings = startNext()
        assertTrue(settings is SettingsHandleReadingActivity)
        assertTrue(settings.findViewById<SwitchCompat>(R.id.settings_sound_switch).isChecked)
        assertFalse(settings.findViewById<SwitchCompat>(R.id.settings_automatic_page_flip_switch).isChecked)
    }

    @Test
    fun pagesTurnBySwipeAndBySlider() {
        val reader = openReader("book-03")
        waitForPages(reader)
        val pager = reader.book_reader_viewpager
        // A finger moving from 90% to 10% of the width goes to the next item in a left-to-right
        // layout.
        swipe(pager, pager.width * 0.9f, pager.width * 0.1f)
        waitFor("the swipe") { pager.currentItem == 1 }
        assertTrue(reader.page_seek_title.text.startsWith("Page 1 "))

        reader.icon_pause.performClick()
        idle()
        // With audio paused, tapping the page slider's end lands on item 2 of book-03's pager.
        tapEnd(reader.page_seek_slider)
        assertEquals(2, pager.currentItem)
        assertTrue(reader.page_seek_title.text.startsWith("Page 2 "))
    }

    @Test
    fun zipBookShowsItsUnpackedChunks() {
        val reader = openReader("book-04")
        waitForPages(reader)
        val unzipped = "${appFiles.path}/files/unzipped/book-04/"
        // The pages show once the first chunk is unpacked; the second chunk is fetched after that.
        waitFor("the second chunk's pages", 20_000) { (0..3).all { File("${unzipped}p$it.png").exists() } }
        assertTrue(urls(reader.book_reader_viewpager).contains("file:///${unzipped}p0.png"))
        // The covers come first and last.
        assertEquals(6, reader.book_reader_viewpager.adapter!!.count)
    }

    @Test
    fun arabicBookRunsRightToLeft() {
        val reader = openReader("book-05")
        waitForPages(reader)
        val pager = reader.book_reader_viewpager
        assertEquals(View.LAYOUT_DIRECTION_RTL, pager.layoutDirection)
        assertTrue(urls(pager).contains("file:///${epubs}book-05/OEBPS/p1.xhtml"))
        // The next page lies to the left: a finger moving from left to right goes forward.
        swipe(pager, pager.width * 0.1f, pager.width * 0.9f)
        waitFor("the swipe forward") { pager.currentItem == 1 }
        assertTrue(reader.page_seek_title.text.startsWith("Page 1 "))
        swipe(pager, pager.width * 0.9f, pager.width * 0.1f)
        waitFor("the swipe back") { pager.currentItem == 0 }
    }

    @Test
    @Config(qualifiers = "land")
    fun landscapeShowsSpreadsAndReturnsToTheFirst() {
        val reader = openReader("book-03")
        waitForPages(reader)
        val pager = reader.book_reader_viewpager
        // A blank page, three pages and a blank page make three spreads.
        assertEquals(3, pager.adapter!!.count)
        swipe(pager, pager.width * 0.9f, pager.width * 0.1f)
        waitFor("the next spread") { pager.currentItem == 1 }
        assertTrue(reader.page_seek_title.text.startsWith("Page 1 and 2 "))
        swipe(pager, pager.width * 0.1f, pager.width * 0.9f)
        waitFor("the first spread") { pager.currentItem == 0 }
        assertEquals(0f, reader.page_seek_slider.value)
    }

    @Test
    fun languagePickerOffersEveryLanguageAndPlaysTheChosenOne() {
        val reader = openReader("book-02")
        waitForPages(reader)
        // Book-02's Swedish audio is unpacked under book-02/audio/, and the English audio later
        // plays from the same path.
        waitFor("Swedish audio") { playing("${epubs}book-02/audio/OEBPS/audio/p1.wav") }
        reader.choose_language_button.performClick()
        val rows = (0 until reader.firstList.childCount).map { reader.firstList.getChildAt(it).findViewById<TextView>(R.id.language_text) }
        // Both lists are sorted, so only the set of language tags is compared, not their row
        // order.
        assertEquals(listOf("eng", "swe").sorted(), rows.map { it.tag.toString() }.sorted())

        val before = players.size
        rows.first { it.tag == "eng" }.performClick()
        // Since both languages play from one path, the player count must grow too, showing that a
        // new player was made for the English audio.
        waitFor("English audio") { players.size > before && playing("${epubs}book-02/audio/OEBPS/audio/p1.wav") }
        assertTrue(File("${epubs}book-02.eng.zip").exists())
        assertEquals(reader.getString(R.string.lang_eng), reader.choose_language_button.text.toString())
    }

    @Test
    fun leavingTheReaderPutsTheBookFirstInHistoryAndSendsStatistics() {
        val earlier = server.statistics.size
        val reader = openReader("book-02")
        waitForPages(reader)
        // Drops the batches received before this test, flattens the rest into single events and
        // reads each one as a JSON object.
        fun sent() = server.statistics.drop(earlier).flatten().map { it.asJsonObject }
        waitFor("the open event's answer") {
            // Waits until the open event has been sent and is no longer queued, so later events go
            // into a new batch.
            sent().isNotEmpty() && Cache.sharedInstance().getEventList().none { it.type == "book-opened-v1" }
        }
        // Paused, the Swedish audio can't end and flip the page while the English audio loads.
        reader.icon_pause.performClick()
        reader.choose_language_button.performClick()
        (0 until reader.firstList.childCount).map { reader.firstList.getChildAt(it).findViewById<View>(R.id.language_text) }
            .first { it.tag == "eng" }.performClick()
        // The event is queued once the English audio is unpacked, after its zip is in place.
        waitFor("the English language event") {
            Cache.sharedInstance().getEventList().any { (it as? BookAudioLanguageSelected)?.language == "eng" }
        }
        val pager = reader.book_reader_viewpager
        // From here each action queues events: the swipe gives a forward turn, the page slider's
        // end a seek to 2, the speed slider's end a rate of 2, the sound icon a turn-off of the
        // audio, and the back icon the close.
        swipe(pager, pager.width * 0.9f, pager.width * 0.1f)
        reader.icon_pause.performClick()
        idle()
        tapEnd(reader.page_seek_slider)
        tapEnd(reader.reading_speed_slider)
        reader.icon_sound.performClick()
        reader.icon_back.performClick()
        stop(reader, finished = true)

        waitFor("the close event's arrival") { sent().any { it["type"].asString == "book-closed-v1" } }
        val opened = sent().first()
        assertEquals("book-opened-v1", opened["type"].asString)
        assertEquals("book-02", opened["bookId"].asString)
        // Queued after the open event's answer, sent together on closing (the swipe and the seek
        // each turn a page); the opening language's event may be among them.
        val last = server.statistics.last().map { it.asJsonObject }.filter { it["language"]?.asString != "swe" }
        assertEquals(listOf("book-audio-language-selected-v1", "book-page-turned-v1", "book-page-turned-v1",
            "book-page-sought-v1", "book-audio-rate-set-v1", "book-audio-turned-off-v1", "book-closed-v1"),
            last.map { it["type"].asString })
        assertEquals("eng", last[0]["language"].asString)
        assertEquals("FORWARD", last[1]["direction"].asString)
        // Item 3 is the seek, whose target is page 2, and item 4 is the rate set by the speed
        // slider's end.
        assertEquals(2, last[3]["to"].asInt)
        assertEquals(2.0, last[4]["rate"].asDouble, 0.01)
        assertTrue(sent().all { it["sessionId"] == opened["sessionId"] })

        assertEquals("book-02", SnappyDBHelper.getHistory()!!.books!![0].id)
    }

    @Test
    fun statisticsOfAFailedUploadAndOfTurnsDuringAnUploadAreSentOnceEach() {
        // The service fails the first upload, the open event's: the event waits for the next one.
        val earlier = server.statistics.size
        failNext("session-service/event-stream")
        val reader = openReader("book-03")
        waitForPages(reader)
        // Waits until the open event is back in the cache's queue after the failed upload.
        waitFor("the open event kept") { Cache.sharedInstance().getEventList().any { it.type == "book-opened-v1" } }
        reader.icon_pause.performClick()
        idle()
        // Twelve turns, none of the answers handled meanwhile: the queue goes out at ten events.
        for (i in 1..12) reader.book_reader_viewpager.setCurrentItem(i % 2 + 1, false)
        reader.icon_back.performClick()
        stop(reader, finished = true)

        fun sent() = server.statistics.drop(earlier).flatten().map { it.asJsonObject["type"].asString }
        waitFor("the close event's arrival") { "book-closed-v1" in sent() }
        // The failed open event is sent exactly once along with the later events, and none of the
        // twelve turns is lost or doubled.
        assertEquals(1, sent().count { it == "book-opened-v1" })
        assertEquals(12, sent().count { it == "book-page-turned-v1" })
    }

    @Test
    fun offlineFailureShowsReloadThatLoadsOnceOnline() {
        val app = RuntimeEnvironment.getApplication()
        // The shadow lets the test remove and restore the active network; the original network
        // info is kept so it can be put back.
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val network = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // The port is kept so the restarted service listens on the same one.
        val port = server.port
        // True while the service is stopped and not yet restarted, so the finally block restarts
        // it only then.
        var down = false
        try {
            // The connection goes while the book page is open.
            val reader = openReader("book-03") {
                server.stop()
                down = true
                connectivity.setActiveNetworkInfo(null)
            }
            waitFor("the offline view") { reader.offline_reload_container.visibility == View.VISIBLE }
            server = BookServiceServer(port).start()
            down = false
            connectivity.setActiveNetworkInfo(network)
            reader.offline_reload_button.performClick()
            waitForPages(reader)
        } finally {
            // Restores the network and, if the test ended while the service was down, starts a
            // service on the same port for the following tests.
            connectivity.setActiveNetworkInfo(network)
            if (down) server = BookServiceServer(port).start()
        }
    }

    @Test
    fun noFreeSpaceAsksToFreeSomeAndLeavesTheReader() {
        // Same total as in device but no free or available blocks, so the reader is opened with no
        // space left.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 200_000, 0, 0)
        val reader = openReader("book-03")
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button is the choice that leaves the reader; afterwards no book zip may be
        // left in the epubs directory.
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(reader.isFinishing)
        assertFalse(File("${epubs}epub-book-03.zip").exists())
    }

    /** Runs [test] with the service changed by [change], then starts the service afresh. */
    private fun withService(change: BookServiceServer.() -> Unit, test: () -> Unit) {
        // Applies the change to the running service; the finally block's startServer replaces it
        // with a fresh one whether the test passes or fails.
        server.change()
        try {
            test()
        } finally {
            startServer()
        }
    }

    /** A zip of [entries], encrypted with book [id]'s password when [id] is given, as the service sends. */
    private fun zip(id: String?, vararg entries: Pair<String, ByteArray>): ByteArray {
        // With no id, the entries go into a plain, unencrypted zip built in memory, used here as
        // the EPUB inside an encrypted outer zip.
        if (id == null) return ByteArrayOutputStream().also { out ->
            ZipOutputStream(out).use { z -> entries.forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes) } }
        }.toByteArray()
        // zip4j adds entries from files, so each entry is first written to a temporary directory,
        // which is deleted once the archive's bytes are read.
        val dir = Files.createTempDirectory("zip").toFile()
        val params = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
            // Standard zip encryption with the book's EPUB password from PasswordUtil, so the app
            // opens it as it would the service's archive.
            setPassword(PasswordUtil.getEpubPassword(id))
        }
        val zip = ZipFile(File(dir, "out.zip"))
        entries.forEach { (name, bytes) -> zip.addFile(File(dir, name).apply { writeBytes(bytes) }, params) }
        return File(dir, "out.zip").readBytes().also { dir.deleteRecursively() }
    }

    @Test
    fun anEpubWithoutItsPackageFileIsNotKept() = withService({
        // The book's package file sits in OPS/, where the reader does not look.
        serve("books/book-03/book-03.zip", zip("book-03", "book-03.epub" to zip(null, "OPS/package.opf" to "<package/>".toByteArray())))
    }) {
        openReader("book-03")
        // Once downloadingData is cleared, neither the zip file nor the downloaded mark may
        // remain.
        waitFor("the download") { !Cache.sharedInstance().downloadingData }
        assertFalse(File("${epubs}epub-book-03.zip").exists())
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-03"))
    }

    @Test
    fun audioWithoutItsPackageFileIsNotKept() = withService({
        serve("books/book-02/book-02.swe.zip", zip("book-02", "p1.smil" to "<smil/>".toByteArray()))
    }) {
        openReader("book-02")
        // The audio's download follows the book's at once, with the flag still set.
        waitFor("the audio's download") { !Cache.sharedInstance().downloadingData }
        assertFalse(File("${epubs}book-02.swe.zip").exists())
        assertFalse(Cache.sharedInstance().isBookDownloaded("book-02"))
    }

    @Test
    fun aBookWithoutPageSizeStillShowsItsPages() = withService({
        // A ZIP book has no page properties; here its JSON gives no cover size either.
        editBook("book-04") { it.remove("frontcover_width"); it.remove("frontcover_height") }
    }) {
        val reader = openReader("book-04")
        waitForPages(reader)
        // The pager and each page's WebView get the size of the space they have.
        assertTrue(reader.book_reader_viewpager.height > 0)
        assertTrue(reader.book_reader_viewpager.getChildAt(0).findViewById<View>(R.id.book_reader_webview).layoutParams.height > 0)
    }

    @Test
    fun aFailedPageShowsItsOwnReloadViewAndAFailedImageNone() {
        val reader = openReader("book-03")
        val pager = reader.book_reader_viewpager
        waitFor("two pages") { pager.childCount > 1 }
        // Finds the pager child whose single loaded URL ends in /pN.xhtml, for example /p2.xhtml
        // for n = 2; single fails if a child has loaded more or fewer than one URL.
        fun page(n: Int) = (0 until pager.childCount).map { pager.getChildAt(it) }.first { urls(it).single().endsWith("/p$n.xhtml") }
        // Calls the page's WebViewClient directly with a made-up request and a file-not-found
        // error; mainFrame tells whether the failed URL is the page itself or one of its
        // resources.
        fun fail(page: View, url: String, mainFrame: Boolean) {
            val web = page.findViewById<WebView>(R.id.book_reader_webview)
            web.webViewClient.onReceivedError(web, object : WebResourceRequest {
                override fun getUrl() = Uri.parse(url)
                override fun isForMainFrame() = mainFrame
                override fun isRedirect() = false
                override fun hasGesture() = false
                override fun getMethod() = "GET"
                override fun getRequestHeaders() = emptyMap<String, String>()
            }, object : WebResourceError() {
                override fun getErrorCode() = android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND
                override fun getDescription() = "not found"
            })
        }
        // The visibility of the page's WebView paired with that of its reload view.
        fun shown(page: View) =
            page.findViewById<View>(R.id.book_reader_webview).visibility to page.findViewById<View>(R.id.reload_container).visibility
        // The first page's stylesheet fails: the page stays.
        fail(page(1), "file:///${epubs}book-03/OEBPS/style.css", false)
        assertEquals(View.VISIBLE to View.GONE, shown(page(1)))
        // The second page fails: its own reload view shows, and the first page stays.
        fail(page(2), urls(page(2)).single(), true)
        assertEquals(View.GONE to View.VISIBLE, shown(page(2)))
        assertEquals(View.VISIBLE to View.GONE, shown(page(1)))
    }

    @Test
    fun leavingTheReaderLeavesNoReadCheckWaiting() {
        val reader = openReader("book-03")
        waitForPages(reader)
        reader.icon_back.performClick()
        stop(reader, finished = true)
        // A minute on, the closed book's read check neither runs nor waits to run again.
        idleFor(61_000)
        // The earliest task still queued on the main looper must not be scheduled later than now;
        // a pending read check would lie in the future.
        val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
        assertTrue("a task waits until $next", next <= SystemClock.uptimeMillis())
    }
}
