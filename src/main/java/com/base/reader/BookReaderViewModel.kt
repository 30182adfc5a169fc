/*
 * Drives a book reader screen: it decides whether the cached book can be opened or must be
 * downloaded, turns download results from the event bus into a list of pages, and publishes that
 * list as a BookUiModel. It also coordinates audio playback, highlighting of spoken words,
 * automatic page flips and tracking events. State is shared across these paths through
 * currentPosition, playerPosition, playerCounter, the pages list and a set of BehaviorRelays that
 * the view subscribes to. The expected order is: set isLandscape, call start, let the lifecycle
 * call onResume so the bus is registered, then receive download events. Those events build pages,
 * and bookUiModelObservable then starts playback. In landscape, positions count two-page spreads,
 * while stored progress and tracking count single pages.
 */
package com.base.reader

import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModel
import com.base.BuildConfig
import com.base.R
import com.base.ResourcesHelper
import com.base.RxEventBus
import com.base.RxEventBusType
import com.base.asynctasks.LoadAudioZipTask
import com.base.asynctasks.LoadZipTask
import com.base.cleanThenAddAll
import com.base.enums.BookFileTypeEnum
import com.base.enums.GAActionEnum
import com.base.enums.LogentriesEventsEnum
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.events.DownloadAudioEvent
import com.base.events.DownloadZipEvent
import com.base.get
import com.base.hasAvailableSpaceForStorage
import com.base.managers.HistoryManager
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.mediaplayer.MediaPlayerDelegate.PlayerCommand
import com.base.models.AudioFileInfo
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.statistics.Direction
import com.base.statistics.Spread
import com.base.utilities.AppUtil
import com.jakewharton.rxrelay2.BehaviorRelay
import com.squareup.otto.Subscribe
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.io.readText

/**
 * The onResume and onPause handlers run only while this object is added as an observer to a
 * Lifecycle.
 */
class BookReaderViewModel : ViewModel(), LifecycleObserver {

    /**
     * Read from Cache when the ViewModel is built and read again in onResume. Several methods
     * dereference it with !!, so they require a book to be present.
     */
    var book: Book? = Cache.sharedInstance().bookToShow
    /**
     * Starts from the persisted state; onSoundIconClicked changes it and saves it back.
     */
    private var soundAndPageFlipState: SoundAndPageFlipStateEnum = Manager.sharedInstance().stateForSoundAndPageFlip
    /**
     * An index into pages. In landscape it counts spreads, in portrait single pages.
     */
    private var currentPosition: Int = 0
    /**
     * Counts audio completions within one landscape spread. The second completion flips the page
     * and resets it to 0.
     */
    private var playerCounter = 0
    /**
     * The pages index of the page last given audio. highlightText and resumePlayMedia read it.
     */
    private var playerPosition = 0
    /**
     * Stays 0 until the first successful ZIP download event, then becomes 1. It is passed to the
     * download call and read by loadingOverlayObservable.
     */
    private var downloadedChunksCounter = 0
    var isLandscape = false
    /**
     * Falls back from the last used language to the book's audio language. setLanguageCode never
     * overwrites it with an empty value.
     */
    private var languageCode = book?.lastUsedLanguage ?: book?.language?.audio ?: ""
    val previousHighlightedWords = mutableListOf<String>()
    private var downloadBookTask: LoadZipTask? = null
    private var hasSentReadEvent = false
    /**
     * Cleared once the start-over overlay has been shown, so loadInitData offers that overlay at
     * most once per ViewModel.
     */
    private var showStartOverOverlayOnce = true
    /**
     * Shared by the ZIP and EPUB handlers so BOOK_SHOW is sent only once per ViewModel.
     */
    private var hasSentGAEvent = false
    /**
     * Set from outside. While it is true, the reader observables below skip their items.
     */
    var hasTurnedPageManually = false
    /** Runs the read-percent checks; its pending checks are removed in onCleared. */
    private val readCheckHandler = Handler()

    //region: Observables
    private val compositeDisposable = CompositeDisposable()
    /**
     * BehaviorRelays replay their latest value to each new subscriber, so the view gets the
     * current state on every subscribe.
     */
    private val soundAndPageFlipStateRelay = BehaviorRelay.createDefault(soundAndPageFlipState)
    private val mediaPlayerProgressRelay = BehaviorRelay.createDefault(0)
    /**
     * The default of Pause means a new subscriber first receives a pause command.
     */
    private val mediaPlayerRelay = BehaviorRelay.createDefault<PlayerCommand>(PlayerCommand.Pause)
    private val loadingOverlayRelay = BehaviorRelay.createDefault(false)
    private val settingsOverlayRelay = BehaviorRelay.createDefault(false)
    /**
     * Has no default value, so no flip is replayed until flipNextPage has emitted once.
     */
    private val flipPageRelay = BehaviorRelay.create<String>()
    private val continueOrStartOverRelay = BehaviorRelay.createDefault(false)
    /**
     * The default model has no pages. bookUiModelObservable filters it out. As a BehaviorRelay it
     * emits on subscription, which opens the skipUntil gates below.
     */
    private val bookUiRelay = BehaviorRelay.createDefault(BookUiModel())
    private val readerErrorRelay = BehaviorRelay.createDefault<ReaderError>(ReaderError.NONE)

    /**
     * Returns false when there is no book.
     */
    fun isBookRtl(): Boolean {
        return book?.isRTL() ?: false
    }

    /**
     * A getter, so each access subscribes again; onResume needs a fresh subscription because
     * onPause clears the composite.
     */
    private val loadingEventDisposable: Disposable
        get() {
            return RxEventBus.filteredObservable(RxEventBusType.Loading::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Forwards the show flag from the bus. loadingOverlayObservable decides what
                    // the view finally sees.
                    loadingOverlayRelay.accept(it.show)
                }
        }

    //endregion

    private val pages = mutableListOf<Page>()
    /**
     * Computed once at construction from the book present at that time.
     */
    val forceLandscape = book?.orientation == "landscape"

    /**
     * getCurrentPosition reads isLandscape, so the caller must set isLandscape before calling
     * this.
     */
    fun start(languageCode: String) {
        currentPosition = getCurrentPosition()
        setLanguageCode(languageCode)
        loadInitData()
    }

    private fun setLanguageCode(languageCode: String) {
        if (languageCode.isNotEmpty()) {
            this.languageCode = languageCode
        }
    }

    /**
     * Resets the spread counter and the audio progress and cancels any running download. It then
     * picks one of three cases. If the book is stored, it either shows the start-over overlay or
     * goes to downloadBook. If there is enough space, it downloads. Otherwise it reports
     * NoAvailableSpace.
     */
    fun loadInitData() {
        playerCounter = 0
        mediaPlayerProgressRelay.accept(0)
        downloadBookTask?.cancel(true)
        val bookIsAvailableInStorage = book != null && Cache.sharedInstance().isBookDownloaded(book?.id ?: "")
        when {
            bookIsAvailableInStorage -> {
                when {
                    showStartOverOverlay() -> {
                        continueOrStartOverRelay.accept(true)
                        showStartOverOverlayOnce = false
                    }
                    else -> downloadBook()
                }
            }
            hasAvailableSpaceForStorage() -> {
                downloadBook()
            }
            else -> readerErrorRelay.accept(ReaderError.NoAvailableSpace)
        }
    }

    /**
     * True only when the stored position is within 1..numberOfPages, the overlay has not been
     * shown yet and the build flag enables it. A fresh book at position 0 therefore goes straight
     * to downloadBook.
     */
    private fun showStartOverOverlay(): Boolean {
        val numberOfPages = book!!.getNumberOfPages()
        return (1..numberOfPages).contains(currentPosition) && showStartOverOverlayOnce && isContinueOrStartOverViewEnabled
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        // Picks up any book another screen placed in Cache. The !! below requires one to be
        // present.
        book = Cache.sharedInstance().bookToShow
        // Register here and unregister in onPause so bus events only arrive while the screen is
        // resumed.
        addDisposable(loadingEventDisposable)
        // Otto delivers DownloadZipEvent and DownloadAudioEvent only between this call and the
        // unregister in onPause.
        Manager.sharedInstance().bus().register(this)
        TrackingManager.sharedInstance().sendBookOpenEvent(book!!.id)
    }

    fun isReadingPausedByOverlay() = settingsOverlayRelay.value!! || continueOrStartOverRelay.value!!

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        // Writes the book back so progress written into it survives the next onResume, which
        // re-reads the cache.
        if (book != null) Cache.sharedInstance().bookToShow = book
        Manager.sharedInstance().bus().unregister(this)
        mediaPlayerRelay.accept(PlayerCommand.Pause)
        // clear disposes every subscription, including those added through addDisposable, while
        // keeping the composite usable for onResume.
        compositeDisposable.clear()
        TrackingManager.sharedInstance().sendBookClosed()
    }

    private fun sendAnalyticsEvent() {
        // Reports a page number rather than a spread. For example, landscape spread 3 gives 3 * 2
        // - 1 = 5. The GA event is sent even without a book; the Logentries event is not.
        val analyticsData = "Book: ${book?.id}, Page: " + (if (isLandscape) currentPosition * 2 - 1 else currentPosition)
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_EXIT, analyticsData)
        if (book == null) return
        TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_TIME_WAS_OPEN, book!!.id)
    }

    /**
     * Converts stored single-page progress to a spread index. Odd counts round up: 5 gives (5 + 1)
     * / 2 = 3, and 4 gives 2. Without a book it returns 0.
     */
    private fun getCurrentPosition(): Int {
        book?.let {
            val nrOfPagesUserHasRead = it.nrOfPagesUserHasRead
            return if (isLandscape) {
                when {
                    nrOfPagesUserHasRead % 2 == 0 -> nrOfPagesUserHasRead / 2
                    else -> (nrOfPagesUserHasRead + 1) / 2
                }
            } else nrOfPagesUserHasRead
        }
        return 0
    }

    fun createPageCountTextFirstPage(): StringBuilder {
        // Landscape subtracts the two blank pages that preparePages adds.
        val totalNrOfPages = if (isLandscape) pages.size - 2 else pages.size
        return StringBuilder()
            .append(ResourcesHelper.getString(R.string.page)).append(" ")
            .append(0).append(" ")
            .append(ResourcesHelper.getString(R.string.of)).append(" ")
            .append(totalNrOfPages)
    }

    fun createPageCountText(position: Int): StringBuilder {
        // One less than the first-page variant. For example, 12 portrait pages give "of 11", and
        // 14 landscape pages give "of 11".
        val totalNrOfPages = if (isLandscape) pages.size - 1 - 2 else pages.size - 1
        val builder = StringBuilder()
        builder.append(ResourcesHelper.getString(R.string.page))
        builder.append(" ")

        if (isLandscape) {
            // In landscape the text names both pages of the spread. Position 3 gives "5 and 6".
            val rightPage = getReal(position)
            val leftPage = getReal(position) + 1
            builder.append(rightPage)
                .append(" ")
                .append(ResourcesHelper.getString(R.string.and))
                .append(" ")
                .append(leftPage)
        } else builder.append(position)

        return builder.append(" ").append(ResourcesHelper.getString(R.string.of))
            .append(" ")
            .append(totalNrOfPages)
    }

    /**
     * Maps a spread index to a page number: spread 3 gives page 5. Portrait positions pass through
     * unchanged.
     */
    fun getReal(position: Int): Int =
        if (isLandscape) position * 2 - 1 else position

    /**
     * The inverse of getReal. Page 5 gives round(6 / 2.0) = 3 and page 6 gives round(3.0) = 3, so
     * both pages of a spread map to the same position.
     */
    fun getFromReal(position: Int) =
        if (isLandscape) when {
            position % 2 == 0 -> Math.round(position / 2.0).toInt()
            else -> Math.round((position + 1) / 2.0).toInt()
        } else position

    fun getTotalNumberOfPages() = book?.getNumberOfPages() ?: 0

    /**
     * Each progress value becomes zero or more word ids from the page at playerPosition whose clip
     * range contains that value; silence clips are dropped. startWith("") together with buffer(2,
     * 1) emits overlapping pairs such as ["", w1] then [w1, w2], so the view can clear the older
     * word. distinctUntilChanged drops repeats across ticks.
     */
    fun highlightText(): Flowable<List<String?>> =
        mediaPlayerProgressRelay.subscribeOn(Schedulers.io())
            .flatMap { playerCurrentPosition ->
                val list = pages[playerPosition].audioInfo
                Observable.just(list ?: emptyList())
                    .flatMapIterable { it }
                    .filter { it.clipBegin <= playerCurrentPosition && it.clipEnd >= playerCurrentPosition }
                    .map { it.wordId }
                    .filter { !it.contains("silence") }
            }
            .startWith("")
            .distinctUntilChanged()
            .buffer(2, 1) //Send 2 words at once in order to remove the previous wrong highlighted (if any)
            .toFlowable(BackpressureStrategy.BUFFER)

    override fun onCleared() {
        // Stores the chosen language on the book before it is inserted into history.
        book?.lastUsedLanguage = languageCode
        HistoryManager.get().insertBook(book)
        sendAnalyticsEvent()
        downloadBookTask?.cancel(true)
        // No read-percent check runs for a cleared ViewModel.
        readCheckHandler.removeCallbacksAndMessages(null)
        // For EPUB books it deletes the book's folder under the epub root on shared storage. The
        // !! requires a book to be present.
        if (book!!.bookFileTypeEnum == BookFileTypeEnum.EPUB) {
            val root = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()
            val dirFile = File(root + "/" + book!!.id + "/")
            Manager.sharedInstance().deleteDirectory(dirFile, false)
        }
        compositeDisposable.clear()
        super.onCleared()
    }

    fun onSoundIconClicked() {
        // Cycles SOUND_DISABLED to MANUAL_PAGE_FLIP, then to AUTOMATIC_PAGE_FLIP, then back. The
        // relay value gates automaticFlipObservable and mediaPlayerCommandObservable.
        soundAndPageFlipState = when (soundAndPageFlipState) {
            SoundAndPageFlipStateEnum.SOUND_DISABLED -> {
                SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP
            }
            SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP -> {
                SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP
            }
            SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP -> {
                SoundAndPageFlipStateEnum.SOUND_DISABLED
            }
        }
        soundAndPageFlipStateRelay.accept(soundAndPageFlipState)
        Manager.sharedInstance().saveStateForSoundAndPageFlip(soundAndPageFlipState)
    }

    /**
     * Resets progress to 0 and writes the book back to Cache. Because currentPosition is now 0,
     * showStartOverOverlay is false and loadInitData proceeds to downloadBook.
     */
    fun startOver() {
        continueOrStartOverRelay.accept(false)
        book?.let {
            it.nrOfPagesUserHasRead = 0
            currentPosition = it.nrOfPagesUserHasRead
        }
        Cache.sharedInstance().bookToShow = book
        loadInitData()
    }

    /**
     * Maps a content index to a SMIL id from the cached EPUB, then to that id's list of audio
     * clips. It builds the file path from the first clip's pathName. Both results stay null when
     * the cached EPUB has no audio files, which includes ZIP books with no cached EPUB.
     */
    private fun getPageInfo(pageNumber: Int): Pair<String?, List<AudioFileInfo>?> {
        var audioPath: String? = null
        var audioInfo: List<AudioFileInfo>? = null
        val mapOfInfo = Cache.sharedInstance().epubBookToShow?.getSmilIds()
        val totalSizeOfSmils = mapOfInfo?.size ?: 0
        val idOfMap = if (pageNumber < 0 || totalSizeOfSmils <= pageNumber) "" else Cache.sharedInstance().epubBookToShow!!.getSmilIds()!![pageNumber]
        if (Cache.sharedInstance().epubBookToShow?.getAudioFiles().isNullOrEmpty().not()) {
            var rootAudioDirectory: String? = book?.id + "/audio/" + "OEBPS/"
            // Audio that was downloaded separately sits under "<id>/audio/OEBPS/"; otherwise audio
            // is read from the book's own "<id>/OEBPS/" folder.
            if (book == null || !book!!.isAudioDownloadable) {
                rootAudioDirectory = book!!.id + "/" + "OEBPS/"
            }
            audioInfo = Cache.sharedInstance().epubBookToShow?.getAudioFiles()!![idOfMap]
            if (audioInfo.isNullOrEmpty().not()) {
                val mp3FileName = audioInfo!![0].pathName!!
                val audioFilePath = rootAudioDirectory + mp3FileName
                audioPath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + audioFilePath
            }
        }
        return Pair(audioPath, audioInfo)
    }

    /**
     * Lets the view tie its subscriptions to this ViewModel. They end in onPause or when
     * clearDisposable is called.
     */
    fun addDisposable(disposable: Disposable) {
        compositeDisposable.add(disposable)
    }

    fun clearDisposable() {
        compositeDisposable.clear()
    }

    /**
     * Each flip request, when automatic flip is on, yields currentPosition + 1 after two seconds;
     * with currentPosition 4 it emits 5. switchMap drops a pending delayed flip when a new request
     * arrives. The landscape branch also resets playerCounter after emitting. delay emits on
     * RxJava's computation scheduler.
     */
    fun automaticFlipObservable(): Observable<Int> =
        flipPageRelay.skipUntil(bookUiRelay)
            .filter { soundAndPageFlipStateRelay.value == SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP }
            .skipWhile { isReadingPausedByOverlay() || hasTurnedPageManually }
            .switchMap {
                if (isLandscape)
                    Observable.just(it).map { currentPosition + 1 }
                        .delay(2, TimeUnit.SECONDS)
                        .doAfterNext { playerCounter = 0 }
                else
                    Observable.just(it).map { currentPosition + 1 }
                        .delay(2, TimeUnit.SECONDS)
            }

    /**
     * Commands pass only while sound is on. In SOUND_DISABLED even Pause commands are filtered out
     * here.
     */
    fun mediaPlayerCommandObservable(): Observable<PlayerCommand> =
        mediaPlayerRelay.skipUntil(bookUiRelay)
            .filter {
                soundAndPageFlipStateRelay.value == SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP
                        || soundAndPageFlipStateRelay.value == SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP
            }
            .skipWhile { isReadingPausedByOverlay() || hasTurnedPageManually }

    fun flippingAndSoundSettingsObservable(): Observable<SoundAndPageFlipStateEnum> = soundAndPageFlipStateRelay
    fun settingsOverlayObservable(): Observable<Boolean> = settingsOverlayRelay
    fun continueOrStartOverObservable(): Observable<Boolean> = continueOrStartOverRelay

    fun loadingOverlayObservable(): Observable<Boolean> =
        loadingOverlayRelay
            .map {
                // When the flag is true and no data is downloading, the overlay stays visible only
                // for a ZIP book whose first chunk event has not arrived, meaning the counter is
                // still 0. A false flag always hides the overlay.
                if (it) {
                    if (Cache.sharedInstance().downloadingData.not()) {
                        val isZipBook = book!!.bookFileTypeEnum == BookFileTypeEnum.ZIP
                        val isFirstChunkDownloaded = downloadedChunksCounter == 0
                        isZipBook && isFirstChunkDownloaded
                    } else true
                } else false
            }
            .skipWhile { isReadingPausedByOverlay() || hasTurnedPageManually }

    /**
     * Progress drives the highlighting and decides whether playMedia or resumePlayMedia resumes or
     * restarts.
     */
    fun setMediaPlayerProgress(progress: Int) {
        mediaPlayerProgressRelay.accept(progress)
    }

    fun errorsObservable(): Observable<ReaderError> =
        readerErrorRelay
            .doOnNext { readerError ->
                if (readerError == ReaderError.OfflineError) TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_READER_SHOWING_OFFLINE_VIEW)
            }

    private fun flipNextPage() {
        // Only the emission matters; automaticFlipObservable ignores the string value.
        flipPageRelay.accept("flip")
    }

    fun resumeReading() {
        settingsOverlayRelay.accept(false)
        // The value is nullable on the relay type, which is why a null branch is required.
        when (soundAndPageFlipStateRelay.value) {
            SoundAndPageFlipStateEnum.SOUND_DISABLED -> mediaPlayerRelay.accept(PlayerCommand.Pause)
            SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP,
            SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP -> resumePlayMedia()
            null -> {}
        }
    }

    fun pauseReading() {
        settingsOverlayRelay.accept(true)
        mediaPlayerRelay.accept(PlayerCommand.Pause)
    }

    /**
     * Statistics are computed before currentPosition is overwritten, because they compare the old
     * and new positions. Resetting progress to 0 makes playMedia start the new page from its
     * beginning rather than resume. Landscape spread 3 stores 5 pages read. Only EPUB books start
     * audio here.
     */
    fun onPositionChanged(): (Int) -> Unit = { position ->
        sendBookPageTurnedStatistics(currentPosition, position)
        currentPosition = position
        mediaPlayerProgressRelay.accept(0)
        if (isLandscape)
            book?.nrOfPagesUserHasRead = currentPosition * 2 - 1
        else
            book?.nrOfPagesUserHasRead = currentPosition
        Cache.sharedInstance().bookToShow = book
        if (book?.bookFileTypeEnum == BookFileTypeEnum.EPUB) {
            if (isLandscape) playMedia(currentPosition * 2 - 1)
            else playMedia(currentPosition)
        }
        Timber.d("Position: $position | Page: ${pages[position]}")
    }

    private fun sendBookPageTurnedStatistics(currentPage: Int, nextPage: Int) {
        if (currentPage == nextPage) return
        // For RTL books a lower page index counts as forward. For example, moving from 4 to 3 is
        // FORWARD.
        val direction = if (isBookRtl()) if (currentPage > nextPage) Direction.FORWARD else Direction.BACKWARD else if (currentPage < nextPage) Direction.FORWARD else Direction.BACKWARD
        val spread = if (isLandscape) Spread.DOUBLE else Spread.SINGLE
        TrackingManager.sharedInstance().sendBookPageTurned(direction, spread)
    }

    private val hasUserReadTenPercentOrMore: Boolean
        get() {
            // Landscape spread 2 counts as page 3, so on a 30-page book that is 10 percent and the
            // check is true.
            val nrOfPagesUserHasRead: Double = (if (isLandscape) currentPosition * 2 - 1 else currentPosition).toDouble()
            val numberOfPages: Double = book!!.getNumberOfPages().toDouble()
            val userHasRead: Double = nrOfPagesUserHasRead / numberOfPages
            return userHasRead * 100.0 >= 10.0
        }
    private val hasUserReadFiveOrMorePages: Boolean
        get() {
            // Landscape spread 3 counts as page 5, which already meets the threshold.
            val pagesRead: Int = if (isLandscape) currentPosition * 2 - 1 else currentPosition
            return pagesRead >= 5
        }

    //region: ZIP book
    private fun showZipBook() {
        // ZIP books send BOOK_WAS_OPEN here; EPUB books send it in onDownloadAudioEvent.
        TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_WAS_OPEN, book!!.id)
        pages.cleanThenAddAll(preparePages())
        bookUiRelay.accept(BookUiModel(currentPosition, isLandscape, book?.title ?: "", pages, languageCode))
    }

    private fun loadAudio(languageCode: String) {
        setLanguageCode(languageCode)
        // Without a book or without downloadable audio, it posts a DownloadAudioEvent itself
        // instead of starting the audio task. The audio root in getPageInfo switches on the same
        // flag.
        if (book?.isAudioDownloadable?.not() ?: true) {
            Manager.sharedInstance().bus().post(DownloadAudioEvent(true, true, ""))
            return
        }
        val audioUrl = book?.getAudioUrl(languageCode)
        LoadAudioZipTask(true, languageCode).execute(audioUrl)
    }

    @Subscribe
    fun onDownloadZipEvent(event: DownloadZipEvent) {
        val message = event.message
        // Handles each download result for the current book type. For ZIP books, only the first
        // successful event rebuilds and shows the pages, and BOOK_SHOW is sent once. For EPUB
        // books the finished download leads on to loading audio. A failed or empty event goes to
        // the error handling instead.
        if (event.wasSuccessful() && event.containsContent()) {
            when (book!!.bookFileTypeEnum) {
                BookFileTypeEnum.ZIP -> {
                    if (downloadedChunksCounter == 0) {
                        // The counter is raised before loadInitData, so the next download request
                        // passes 1 and loadingOverlayObservable stops counting this ZIP book as
                        // waiting.
                        downloadedChunksCounter++
                        loadInitData()
                        showZipBook()
                    }
                    if (!hasSentGAEvent) {
                        hasSentGAEvent = true
                        val message = "Book: " + book!!.id
                        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_SHOW, message)
                    }
                }
                // An EPUB download is followed by the audio download; the book is shown only once
                // onDownloadAudioEvent arrives.
                BookFileTypeEnum.EPUB -> loadAudio(languageCode)
                else -> {}
            }
            // Every successful event schedules the check a minute later, in place of one still
            // pending, so one chain of checks runs; hasSentReadEvent keeps the read events from
            // being sent twice.
            readCheckHandler.removeCallbacksAndMessages(null)
            readCheckHandler.postDelayed({ sendReadPercentAnalytics() }, 60 * 1000.toLong())
        } else {
            handleDownloadEventError(message)
        }
    }

    private fun handleDownloadEventError(message: String?) {
        // When offline the view gets OfflineError. When online the failure is only tracked and no
        // reader error is emitted.
        if (!AppUtil.isConnected()) readerErrorRelay.accept(ReaderError.OfflineError)
        else sendBookErrorAnalytics(message)
    }

    private fun sendBookErrorAnalytics(message: String?) {
        // Builds text such as "Book: 42, Epub: is missing, Message: timeout".
        var analyticsData = when (book != null) {
            true -> {
                var data = "Book: ${book?.id}"
                if (book!!.bookFileTypeEnum == BookFileTypeEnum.EPUB && Cache.sharedInstance().epubBookToShow == null) data += ", Epub: is missing"
                data
            }
            false -> "Book: is missing"
        }
        analyticsData += ", Message: $message"
        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_READER_SHOWING_ERROR_VIEW, analyticsData)
    }

    /**
     * Retries every minute until a threshold is met or the ViewModel is cleared. The 10 percent
     * event wins over the five-page one when both hold.
     */
    private fun sendReadPercentAnalytics() {
        if (hasSentReadEvent) return
        // BOOK_WAS_READ is sent together with exactly one of the two threshold events.
        if (hasUserReadTenPercentOrMore || hasUserReadFiveOrMorePages) {
            TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_WAS_READ, book!!.id)
            if (hasUserReadTenPercentOrMore) {
                TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_WAS_READ_10_OR_MORE_PROCENT, book!!.id)
            } else if (hasUserReadFiveOrMorePages) {
                TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_WAS_READ_FIVE_OR_MORE_PAGES, book!!.id)
            }
            hasSentReadEvent = true
        } else {
            readCheckHandler.postDelayed({ sendReadPercentAnalytics() }, 60 * 1000.toLong())
        }
    }
    //endregion

    //region: EPUB book
    fun showEpubBook() {
        // The same page build as showZipBook, without its open event; BOOK_WAS_OPEN for EPUB is
        // sent by the audio handler.
        pages.cleanThenAddAll(preparePages())
        bookUiRelay.accept(BookUiModel(currentPosition, isLandscape, book?.title ?: "", pages, languageCode))
    }

    @Subscribe
    fun onDownloadAudioEvent(event: DownloadAudioEvent) {
        // An unsuccessful or empty audio event changes nothing here.
        if (event.wasSuccessful() && event.containsContent()) {
            showEpubBook()
            mediaPlayerProgressRelay.accept(0)
            // Converts the spread to its first page number before playMedia applies the blank-page
            // offset.
            if (isLandscape) playMedia(currentPosition * 2 - 1)
            else playMedia(currentPosition)
            if (!hasSentGAEvent) {
                hasSentGAEvent = true
                val message = "Book: " + book!!.id
                TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.BOOK_SHOW, message)
                TrackingManager.sharedInstance().sendLogentriesEvent(LogentriesEventsEnum.BOOK_WAS_OPEN, book!!.id)
            }
            checkIfSendAudioStatisticsEvent()
        }
    }

    /**
     * The audio language is tracked only while sound is on.
     */
    private fun checkIfSendAudioStatisticsEvent() =
        when (soundAndPageFlipState) {
            SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP -> TrackingManager.sharedInstance().sendBookAudioLanguageSelected(languageCode)
            SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP    -> TrackingManager.sharedInstance().sendBookAudioLanguageSelected(languageCode)
            SoundAndPageFlipStateEnum.SOUND_DISABLED      -> Unit
        }
    //endregion

    private fun downloadBook() {
        // Hides the start-over overlay and shows loading. The running task is replaced, and the
        // chunk counter tells the download call how far earlier events got.
        continueOrStartOverRelay.accept(false)
        downloadBookTask?.cancel(true)
        loadingOverlayRelay.accept(true)
        downloadBookTask = Manager.sharedInstance().downloadBook(book, downloadedChunksCounter, true)
    }

    //Only models with pages and an available book are passed on
    fun bookUiModelObservable(): Observable<BookUiModel> =
        bookUiRelay.filter { it.pages.isNotEmpty() && book != null }
            .observeOn(AndroidSchedulers.mainThread())
            .doAfterNext {
                // Each delivered model hides the loading overlay. A model that opens at position 0
                // also starts audio for index 0, or index 1 in landscape.
                loadingOverlayRelay.accept(false)
                when (it.currentPage) {
                    0 -> playMedia(0)
                }
            }

    fun onPlayAudioCompleted() {
        // In landscape the first completion plays the second page of the spread, and the second
        // completion flips. For spread 3, the first audio is at index 6, then index 7, then the
        // flip. Portrait flips after every completion.
        playerCounter++
        if (isLandscape) {
            if (playerCounter == 2) {
                flipNextPage()
                playerCounter = 0
            } else playMedia(currentPosition * 2 - 1 + 1)
        } else flipNextPage()
    }

    private fun playMedia(position: Int) {
        var position = position
        // Landscape indexes shift by one because preparePages adds a blank page at index 0.
        if (isLandscape) ++position
        if (position == -1 || position >= pages.size) return //Skip positions without a page

        pages[position].let {
            val audioInfo = it.audioInfo
            // A page without clips or a URL asks the player for PlayNext, unless a parsing error
            // is flagged in Cache, in which case nothing is sent.
            if (audioInfo.isNullOrEmpty() || it.audioUrl == null) {
                if (Cache.sharedInstance().errorParsingAudio) return
                mediaPlayerRelay.accept(PlayerCommand.PlayNext)
            } else {
                //Resume if we have previous progress, play otherwise
                when {
                    mediaPlayerProgressRelay.value!! > 0 -> mediaPlayerRelay.accept(PlayerCommand.Resume(it.audioUrl, mediaPlayerProgressRelay.value!!))
                    else -> mediaPlayerRelay.accept(PlayerCommand.Play(it.audioUrl))
                }
                // Recorded only for pages that have audio, so highlighting and resuming refer to
                // the last page actually played.
                playerPosition = position
            }
        }
    }

    private fun resumePlayMedia() {
        when {
            // With saved progress it resumes the same page at that offset. Otherwise it replays
            // that page from its start. The landscape minus 1 cancels the plus 1 in playMedia, so
            // playerPosition 7 calls playMedia(6), which plays index 7 again.
            mediaPlayerProgressRelay.value!! > 0 -> {
                val page = pages[playerPosition]
                mediaPlayerRelay.accept(PlayerCommand.Resume(page.audioUrl!!, mediaPlayerProgressRelay.value!!))
            }
            else -> playMedia(if (isLandscape) playerPosition-1 else playerPosition)
        }
    }

    /**
     * Layout is an optional leading blank page, then the ZIP front cover, the content pages, the
     * ZIP back cover and an optional trailing blank page. The two landscape blanks are why the
     * page-count texts subtract 2.
     */
    private fun preparePages(): List<Page> {
        val pages = mutableListOf<Page>()
        if (isLandscape) pages.add(Page()) //Add a blank page on the left side

        if (book?.bookFileTypeEnum == BookFileTypeEnum.ZIP) {
            pages.add(Page(pagePath = book?.getFrontcover() ?: ""))
        }

        when (book?.bookFileTypeEnum) {
            BookFileTypeEnum.EPUB -> {
                val stringsToParse = Cache.sharedInstance().epubBookToShow?.getPageIds() ?: emptyList()
                // Page ids resolve to HTML file names under "<epub root><id>/OEBPS/". A missing
                // file yields an empty text instead of an exception.
                val pageToParse = stringsToParse
                    .map { pageNumber -> Cache.sharedInstance().epubBookToShow?.getHtmlPages().get(pageNumber) }
                    .map { page ->
                        "/storage/emulated/0/${AppUtil.getRootDirectoryEpubs()}" + book?.id + "/" + "OEBPS/" + page
                    }
                    .map { File(it) }
                pages.addAll(pageToParse.mapIndexed { index, file ->
                    val audioPageInfo = getPageInfo(index)
                    val audioPageInfoUrl = audioPageInfo.first
                    val audioPageInfoList = audioPageInfo.second
                    val url = "file:///$file"
                    val text = if (file.exists()) file.readText() else {
                        Timber.d("FILE: " + file.name + " is Not EXIST"); ""
                    }
                    Page(audioPageInfoUrl, audioPageInfoList, url, text)
                })
            }
            BookFileTypeEnum.ZIP -> {
                val rootDir = "/storage/emulated/0/${AppUtil.rootDirectoryUnzipped}${book?.id}/"
                // Page URLs follow the iteration order of chunksMap.
                val map = book?.chunksMap?.mapValues { "file:///" + File(rootDir + it.value) }
                val pageUrls = map?.values
                // Incremented inside map, so each URL gets the next 0-based content index for
                // getPageInfo.
                var index = 0
                val result = pageUrls?.map { url ->
                    val audioPageInfo = getPageInfo(index)
                    val audioPageInfoUrl = audioPageInfo.first
                    val audioPageInfoList = audioPageInfo.second
                    index++
                    Page(audioPageInfoUrl, audioPageInfoList, url)
                }
                pages.addAll(result ?: emptyList())
            }
            BookFileTypeEnum.PDF -> TODO()
            BookFileTypeEnum.UNKNOWN -> TODO()
            null -> {}
        }

        if (book?.bookFileTypeEnum == BookFileTypeEnum.ZIP) {
            pages.add(Page(pagePath = book?.getBackcover() ?: ""))
        }
        if (isLandscape) pages.add(Page()) //Add a blank page on the right side
        Timber.d("Book Pages: $pages")
        return pages
    }

    fun onPageVisible(block: (Boolean) -> Unit) {
        // Passes true when currentPosition is the last index of pages.
        block(currentPosition == pages.size - 1)
    }

    fun updateLanguage(languageCode: String) {
        // Both overlays close before audio for the new language loads. An empty code keeps the
        // current language.
        continueOrStartOverRelay.accept(false)
        settingsOverlayRelay.accept(false)
        loadAudio(languageCode)
    }

    fun getChosenLanguageCode() = languageCode

    val isContinueOrStartOverViewEnabled: Boolean
        get() = BuildConfig.ENABLE_CONTINUE_OR_START_OVER_VIEW
}
