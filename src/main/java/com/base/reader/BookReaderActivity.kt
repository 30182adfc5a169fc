/*
 * Runs the book reader screen: it shows pages in a view pager, plays page audio and drives its
 * overlays from a BookReaderViewModel. onCreate gets the view model, wires the pager, click
 * handlers, sliders and language picker, then starts the model with the audio language from the
 * intent. onResume subscribes to the model's observables, and each one either changes views or
 * sends a command to a MediaPlayerDelegate. Playback completion and progress go back to the model
 * through PlaybackInfoListener callbacks. Every subscription is handed to the model's
 * addDisposable, and onDestroy clears them after releasing the player.
 */
package com.base.reader

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout.LayoutParams
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.base.R
import com.base.ZalbetecApplication
import com.base.calcPageWidthAndHeight
import com.base.enableFullScreen
import com.base.enableScreenOn
import com.base.fadeOutAnimation
import com.base.hasAvailableSpaceForStorage
import com.base.isLandScapeOrientation
import com.base.positionObservable
import com.base.startActivity
import com.base.enums.BookFileTypeEnum
import com.base.enums.GAActionEnum
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.helpers.ToastHelper
import com.base.managers.TrackingManager
import com.base.mediaplayer.MediaPlayerDelegate
import com.base.mediaplayer.PlaybackInfoListener
import com.base.models.Cache
import com.base.utilities.AppUtil
import com.base.utilities.LanguageUtil
import com.base.utilities.ScreenUtil
import com.base.utilities.SharedPreferenceUtil
import com.base.views.activities.BaseActivity
import com.base.views.activities.BookInfoActivity
import com.base.views.activities.settings.SettingsHandleReadingActivity
import com.base.views.activities.settings.SettingsOfflineBooksActivity
import com.google.android.material.slider.Slider

import io.reactivex.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.layout_book_reader_activity.*

import timber.log.Timber

/**
 * Acts as the click listener for the two reload controls and as the PlaybackInfoListener that the
 * media delegate reports completion and progress to.
 */
class BookReaderActivity : BaseActivity(), View.OnClickListener,
    PlaybackInfoListener {

    /**
     * Assigned in initViewModel, which must run first in onCreate because every later setup step
     * reads this field.
     */
    lateinit var bookReaderViewModel: BookReaderViewModel
    /**
     * Created once with the activity; showPages refills it through setData each time the model
     * emits a non-empty page list.
     */
    private val bookReaderAdapter = BookReaderAdapter()
    /**
     * Built on first use. playMedia releases and reloads it for each new track, and onDestroy
     * releases it.
     */
    private val mediaPlayerDelegate: MediaPlayerDelegate by lazy { MediaPlayerDelegate() }

    /**
     * Order matters here: initViewModel sets the model and isLandscape, which setupViewPager and
     * setupWidthAndHeight read. startViewModel runs before setupPageSeekSlider, which reads the
     * total page count.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_book_reader_activity)

        initViewModel()
        setupViewPager()
        setupUiListeners()
        enableFullScreen()
        enableScreenOn()
        setupWidthAndHeight()
        startViewModel()
        setupReadingSpeedSlider()
        setupLanguagePicker()
        setupPageSeekSlider()

        // showEpubBook is called only when the activity is recreated from saved state; a fresh
        // launch relies on start alone.
        if (savedInstanceState != null) {
            bookReaderViewModel.showEpubBook()
        }
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the cached bookToShow only when the model holds no book, so a book the
        // model already kept is not replaced.
        if (bookReaderViewModel.book == null) {
            bookReaderViewModel.book = Cache.sharedInstance().bookToShow
        }
        // Fullscreen is reapplied on every resume alongside the immersive flags set in
        // onWindowFocusChanged.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setupMediaPlayerSubscription()
        setupFlippingAndSoundSettingsSubscription()
        setupAutomaticFlipSubscription()
        setupSettingsOverlaySubscription()
        setupLoadingOverlaySubscription()
        setupContinueOrStartOverOverlaySubscription()
        setupErrorsSubscription()
        setupViewPagerSubscription()
    }

    override fun onBackPressed() {
        // Clears the shared errorParsingAudio flag whenever the reader is left through back,
        // including the toolbar up arrow and the back icons.
        Cache.sharedInstance().errorParsingAudio = false
        super.onBackPressed()
    }

    private fun startViewModel() {
        // A missing intent, missing extras or missing key all become an empty string passed to
        // start.
        val audioLanguage = intent?.extras?.getString(BookInfoActivity.KEY_LANGUAGE_CODE)
        bookReaderViewModel.start(audioLanguage ?: "")
    }

    /**
     * Required by BaseActivity and left empty; loading begins in startViewModel instead.
     */
    override fun loadInitialData() {
    }

    private fun setupViewPagerSubscription() {
        val pagePositionObservable = book_reader_viewpager.positionObservable(
            bookReaderViewModel.isLandscape,
            bookReaderViewModel
        )

        // For each pager position, the model's handler runs first, then the page label and seek
        // slider are brought in line.
        val positionSubscription = pagePositionObservable.subscribe { position ->
            bookReaderViewModel.onPositionChanged().invoke(position)
            updatePageCountLabel(position)
        }

        bookReaderViewModel.addDisposable(positionSubscription)

        // A non-empty page list shows the pages and the title; an empty list hides the pager.
        // Stream errors are only logged.
        val bookUiModelSubscription = bookReaderViewModel.bookUiModelObservable().subscribe(
            { uiModel ->
                if (uiModel.pages.isNotEmpty()) {
                    showPages(uiModel)
                    showTitle(uiModel)
                } else {
                    book_reader_viewpager.visibility = View.GONE
                }
            },
            {
                Timber.e(it)
            }
        )
        bookReaderViewModel.addDisposable(bookUiModelSubscription)
    }

    private fun updatePageCountLabel(position: Int) {
        // Position 0 gets its own text from createPageCountTextFirstPage; every other position
        // goes through createPageCountText.
        if (position == 0) {
            page_seek_title?.text = bookReaderViewModel.createPageCountTextFirstPage().toString()
        } else {
            page_seek_title?.text = bookReaderViewModel.createPageCountText(position).toString()
        }

        // The slider is written only when the pager position differs from its current value. The
        // written value is getReal(position) floored at 0, so a result of -2 puts the thumb at 0.
        if (position != page_seek_slider.value.toInt()) {
            page_seek_slider.value = maxOf(0, bookReaderViewModel.getReal(position)).toFloat()
        }
    }

    private fun setupPageSeekSlider() {
        // Only portrait gets extra start margins; the dimension values are converted with
        // dpToPixels before use.
        if (!bookReaderViewModel.isLandscape) {
            (page_seek_slider.layoutParams as LayoutParams).setMarginStart(
                ScreenUtil.dpToPixels(
                    resources.getDimension(R.dimen.book_reader_overlay_slider_margin)
                )
            )
            (page_seek_title.layoutParams as LayoutParams).setMarginStart(
                ScreenUtil.dpToPixels(
                    resources.getDimension(R.dimen.book_reader_overlay_slider_title_margin)
                )
            )
        }
        // The range is read once, so it reflects the total page count at the time onCreate runs.
        page_seek_slider.valueTo = bookReaderViewModel.getTotalNumberOfPages().toFloat()
        page_seek_slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {}
            // The pager moves only when the finger lifts, using getFromReal to turn the slider
            // value back into a pager index; it does not follow while dragging. Audio is paused
            // and the seek is tracked.
            override fun onStopTrackingTouch(slider: Slider) {
                book_reader_viewpager.currentItem =
                    bookReaderViewModel.getFromReal(slider.value.toInt())
                mediaPlayerDelegate.pause()
                TrackingManager.sharedInstance().sendPageSeek(slider.value.toInt())
            }
        })
    }

    private fun setupReadingSpeedSlider() {
        // Restores the saved speed before the change listener is added, so restoring it does not
        // call setReadingSpeed.
        initReadSpeedValue()
        if (!bookReaderViewModel.isLandscape) {
            (reading_speed_slider.layoutParams as LayoutParams).apply {
                setMarginStart(
                    ScreenUtil.dpToPixels(
                        resources.getDimension(R.dimen.book_reader_overlay_slider_margin)
                    )
                )
                setMarginEnd(
                    ScreenUtil.dpToPixels(
                        resources.getDimension(R.dimen.activity_horizontal_margin)
                    )
                )
            }
            (reading_speed_title.layoutParams as LayoutParams).setMarginStart(
                ScreenUtil.dpToPixels(
                    resources.getDimension(R.dimen.book_reader_overlay_slider_title_margin)
                )
            )
        }
        // Every value change applies the speed to the player at once. An IllegalStateException
        // from the delegate shows a toast and is logged, and the slider keeps the new value.
        reading_speed_slider.addOnChangeListener { _, value, _ ->
            try {
                mediaPlayerDelegate.setReadingSpeed(value)
            } catch (e: IllegalStateException) {
                ToastHelper.createAndShowShortToast(getString(R.string.overlay_reading_speed_error))
                Timber.e(e)
            }
        }
        reading_speed_slider.addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
            override fun onStartTrackingTouch(slider: Slider) {
                // no-op
            }

            override fun onStopTrackingTouch(slider: Slider) {
                // The speed is saved only when the touch ends, not on each change; then audio is
                // paused and the value is tracked.
                SharedPreferenceUtil.sharedInstance(applicationContext)
                    .setPreference(
                        SharedPreferenceUtil.SHARED_PREFERENCES_READING_SPEED, slider.value, false
                    )
                mediaPlayerDelegate.pause()
                TrackingManager.sharedInstance().sendReadingSpeed(slider.value.toDouble())
            }
        })
    }

    private fun initReadSpeedValue() {
        val speed = SharedPreferenceUtil.sharedInstance(applicationContext)
            .getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SPEED, 1f)
        if (speed == reading_speed_slider.value) return
        reading_speed_slider.value = speed
    }

    private fun setupErrorsSubscription() {
        val subscription = bookReaderViewModel.errorsObservable()
            .subscribe { error ->
                error_reload_container?.visibility = View.GONE
                offline_reload_container?.visibility = View.GONE

                if (error is ReaderError.NoAvailableSpace) {
                    handleNoAvailableSpace(this)
                } else if (error is ReaderError.GeneralError) {
                    error_reload_container?.visibility = View.VISIBLE
                } else if (error is ReaderError.OfflineError) {
                    offline_reload_container?.visibility = View.VISIBLE
                }
            }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupUiListeners() {
        // These two views go to onClick below, which reloads data and sends a tracking event.
        offline_reload_button?.setOnClickListener(this)
        error_reload_container?.setOnClickListener(this)
        icon_settings?.setOnClickListener {
            startActivity(SettingsHandleReadingActivity::class.java)
        }
        icon_back?.setOnClickListener {
            onBackPressed()
        }
        icon_play?.setOnClickListener {
            bookReaderViewModel.resumeReading()
        }
        icon_pause?.setOnClickListener {
            bookReaderViewModel.pauseReading()
        }
        // The language button gets its listener only if, at this point in onCreate, the model
        // already has a book with isAudioDownloadable set to true.
        if (bookReaderViewModel.book?.isAudioDownloadable == true) {
            choose_language_button?.setOnClickListener {
                showLanguagePicker()
            }
        }
        setupSoundIcon()
        // Continue reloads the initial data through loadInitData, while start over calls
        // startOver.
        continue_read_button?.setOnClickListener {
            bookReaderViewModel.loadInitData()
        }
        start_over_button?.setOnClickListener {
            bookReaderViewModel.startOver()
        }
        icon_back_continue_or_startover?.setOnClickListener {
            onBackPressed()
        }
    }

    private fun setupLoadingOverlaySubscription() {
        val subscription = bookReaderViewModel.loadingOverlayObservable().subscribe { isVisible ->
            if (isVisible) {
                showLoadingScreen()
                icon_pause?.visibility = View.GONE
                offline_reload_container?.visibility = View.GONE
                error_reload_container?.visibility = View.GONE
                book_reader_viewpager.visibility = View.GONE

            } else {
                // The pager reappears only after the 700 ms logo fade finishes. The pause icon
                // stays hidden if the model reports reading paused by an overlay.
                loading_logo.fadeOutAnimation(700) {
                    book_reader_viewpager.visibility = View.VISIBLE
                    icon_pause.visibility =
                        if (bookReaderViewModel.isReadingPausedByOverlay()) View.GONE else View.VISIBLE
                }
            }
        }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupSettingsOverlaySubscription() {
        // The pause icon is hidden while the settings overlay is shown and shown again when it
        // closes.
        val subscription = bookReaderViewModel.settingsOverlayObservable().subscribe { isVisible ->
            if (isVisible) {
                showSettingsOverlay()
            } else {
                hideSettingsOverlay()
            }
        }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupContinueOrStartOverOverlaySubscription() {
        val subscription =
            bookReaderViewModel.continueOrStartOverObservable().subscribe { isVisible ->
                book_reader_continue_or_startover.visibility =
                    if (isVisible) View.VISIBLE else View.GONE

                // The pause icon follows isReadingPausedByOverlay on every emission, whether the
                // overlay opens or closes.
                icon_pause.visibility =
                    if (bookReaderViewModel.isReadingPausedByOverlay()) View.GONE else View.VISIBLE
            }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupMediaPlayerSubscription() {
        val subscription = bookReaderViewModel.mediaPlayerCommandObservable().subscribe { command ->
            when (command) {
                is MediaPlayerDelegate.PlayerCommand.Play -> {
                    // Play reloads the delegate with the new URL; Resume and Pause are passed
                    // straight to the delegate.
                    playMedia(command.mediaUrl)
                }

                is MediaPlayerDelegate.PlayerCommand.Resume -> {
                    mediaPlayerDelegate.resume()
                }

                is MediaPlayerDelegate.PlayerCommand.Pause -> {
                    mediaPlayerDelegate.pause()
                }

                is MediaPlayerDelegate.PlayerCommand.PlayNext -> {
                    // PlayNext sets the listener, as playMedia does, then calls
                    // onPlaybackCompleted directly as if the track had ended, which releases the
                    // player and notifies the model.
                    mediaPlayerDelegate.setPlaybackInfoListener(this)
                    onPlaybackCompleted(mediaPlayerDelegate)
                }
            }
        }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupViewPager() {
        // Turning off save-from-parent stops the pager restoring its own saved position; the
        // position comes from uiModel.currentPage instead.
        book_reader_viewpager.isSaveFromParentEnabled = false
        book_reader_viewpager.adapter = bookReaderAdapter
        book_reader_viewpager.setBackgroundColor(ContextCompat.getColor(this, R.color.white))
        // Right-to-left is set only for RTL books; otherwise the default direction stays.
        if (bookReaderViewModel.isBookRtl()) {
            book_reader_viewpager.layoutDirection = View.LAYOUT_DIRECTION_RTL
        }
    }

    private fun showTitle(uiModel: BookUiModel) {
        // Also refreshes the language button text and rebuilds the picker lists for the model's
        // language code.
        book_title?.text = uiModel.title
        updateChosenLanguage(uiModel.languageCode)
    }

    private fun showPages(uiModel: BookUiModel) {
        // setData is skipped when there is no book, but the adapter is still notified and the
        // pager is shown at uiModel.currentPage.
        if (bookReaderViewModel.book != null) {
            bookReaderAdapter.setData(
                bookReaderViewModel.book!!,
                uiModel.isLandscape,
                uiModel.pages
            )
        }
        book_reader_viewpager.adapter?.notifyDataSetChanged()
        book_reader_viewpager.visibility = View.VISIBLE
        book_reader_viewpager.currentItem = uiModel.currentPage
    }

    private fun setupAutomaticFlipSubscription() {
        // Automatic flipping is subscribed to only when the book exists and has sound.
        if (bookReaderViewModel.book == null || !bookReaderViewModel.book!!.hasSound()) return
        val subscription = bookReaderViewModel.automaticFlipObservable()
            .observeOn(AndroidSchedulers.mainThread()).subscribe { position ->
                book_reader_viewpager.apply {
                    setCurrentItem(position, true)
                }
            }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun setupFlippingAndSoundSettingsSubscription() {
        // A book without sound gets the no-sound icon and no subscription; a null book still
        // subscribes.
        if (bookReaderViewModel.book != null && !bookReaderViewModel.book!!.hasSound()) {
            icon_sound?.setImageResource(R.drawable.icon_no_sound)
            return
        }

        val subscription =
            bookReaderViewModel.flippingAndSoundSettingsObservable().subscribe { state ->
                when (state) {
                    SoundAndPageFlipStateEnum.SOUND_DISABLED -> {
                        icon_sound?.setImageResource(R.drawable.icon_no_sound)
                        sound_text?.text = getString(R.string.no_sound)
                    }
                    SoundAndPageFlipStateEnum.MANUAL_PAGE_FLIP -> {
                        icon_sound?.setImageResource(R.drawable.icon_sound)
                        sound_text?.text = getString(R.string.manual_page_flip)
                    }
                    SoundAndPageFlipStateEnum.AUTOMATIC_PAGE_FLIP -> {
                        icon_sound?.setImageResource(R.drawable.icon_sound)
                        sound_text?.text = getString(R.string.automatic_page_flip)
                    }
                    else -> Timber.d("SoundAndPageFlipStateEnum is $state")
                }
            }
        bookReaderViewModel.addDisposable(subscription)
    }

    private fun initViewModel() {
        // ViewModelProviders gives a model scoped to this activity, which is also registered to
        // observe its lifecycle.
        bookReaderViewModel =
            ViewModelProviders.of(this).get(BookReaderViewModel::class.java).also {
                lifecycle.addObserver(it)
            }
        // The reader treats the screen as landscape when the device is in landscape or the model
        // forces it.
        bookReaderViewModel.isLandscape = isLandScapeOrientation() ||
                bookReaderViewModel.forceLandscape
    }

    override fun onDestroy() {
        // The player is released and the subscriptions are cleared before the superclass tears
        // down.
        mediaPlayerDelegate.release()
        bookReaderViewModel.clearDisposable()
        super.onDestroy()
    }

    fun showLoadingScreen() {
        loading_logo?.visibility = View.VISIBLE
        // The rotation animation is loaded with the application context and restarted on each
        // call.
        val startRotateAnimation = AnimationUtils.loadAnimation(
            ZalbetecApplication.sharedInstance().applicationContext, R.anim.rotate_loader
        )
        loading_logo?.startAnimation(startRotateAnimation)
    }

    private fun playMedia(mediaUrl: String) {
        // Any previous track is released before the listener is set and the new URL is loaded and
        // played.
        mediaPlayerDelegate.release()
        mediaPlayerDelegate.setPlaybackInfoListener(this)
        mediaPlayerDelegate.loadMedia(mediaUrl)
        mediaPlayerDelegate.play()

        // The saved speed, default 1f, is applied after play starts; a failure shows the same
        // toast as the slider does.
        val savedSpeed = SharedPreferenceUtil.sharedInstance(applicationContext)
            .getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_READING_SPEED, 1f)
        try {
            mediaPlayerDelegate.setReadingSpeed(savedSpeed)
        } catch (e: IllegalStateException) {
            ToastHelper.createAndShowShortToast(getString(R.string.overlay_reading_speed_error))
            Timber.e(e)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // The immersive flags are applied again each time the window regains focus, for example
        // after a dialog closes.
        if (hasFocus) {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    or View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Goes through onBackPressed so that errorParsingAudio is cleared here too.
        onBackPressed()
        return super.onSupportNavigateUp()
    }

    private fun setupWidthAndHeight() {
        val dimensions = calcPageWidthAndHeight(
            bookReaderViewModel.book,
            bookReaderViewModel.isLandscape
        )

        val width = dimensions.first
        val height = dimensions.second

        // The pager's own isLandscape uses only the device orientation, while the width below uses
        // the model's isLandscape, which also counts forceLandscape.
        book_reader_viewpager.isLandscape = isLandScapeOrientation()
        book_reader_viewpager.isRTL = bookReaderViewModel.isBookRtl()
        // In landscape the pager is twice the single page width, so a page width of 500 becomes
        // 1000.
        book_reader_viewpager.layoutParams?.width =
            if (bookReaderViewModel.isLandscape) width * 2 else width
        book_reader_viewpager.layoutParams?.height = height
        book_reader_viewpager.requestLayout()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.offline_reload_button -> {
                bookReaderViewModel.loadInitData()
                TrackingManager.sharedInstance()
                    .sendGAEvent(GAActionEnum.CLICK_BOOK_READER_RELOAD_OFFLINE_BUTTON)
            }
            R.id.error_reload_container -> {
                bookReaderViewModel.loadInitData()
                // The tracking description holds the book id, or a fixed "missing" text when no
                // book is loaded.
                val description = if (bookReaderViewModel.book != null) {
                    "Book: ${bookReaderViewModel.book?.id}"
                } else {
                    "Book: is missing"
                }
                TrackingManager.sharedInstance()
                    .sendGAEvent(
                        GAActionEnum.CLICK_BOOK_READER_RELOAD_ERROR_BUTTON,
                        description
                    )
            }
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Checks available storage whenever the system reports low memory.
        hasAvailableSpaceForStorage()
    }

    /**
     * Cancel leaves the reader; the positive button opens the offline books settings, then leaves
     * the reader.
     */
    private fun handleNoAvailableSpace(context: BookReaderActivity) {
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.no_space_to_download_book))
            .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    onBackPressed()
                }
            })
            .setPositiveButton(R.string.show_offline_books, object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface, i: Int) {
                    val intent = Intent(context, SettingsOfflineBooksActivity::class.java)
                    startActivity(intent)
                    onBackPressed()
                }
            })
            .show()
    }

    private fun showSettingsOverlay() {
        icon_pause?.visibility = View.GONE
        book_reader_overlay?.visibility = View.VISIBLE
    }

    private fun hideSettingsOverlay() {
        icon_pause?.visibility = View.VISIBLE
        book_reader_overlay?.visibility = View.GONE

    }

    private fun setupSoundIcon() {
        // The sound icon and label are shown only for EPUB books, and tapping the icon forwards to
        // the model.
        if (bookReaderViewModel.book?.bookFileTypeEnum == BookFileTypeEnum.EPUB) {
            icon_sound?.apply {
                setOnClickListener {
                    bookReaderViewModel.onSoundIconClicked()
                }
                visibility = View.VISIBLE
            }
            sound_text?.visibility = View.VISIBLE
        } else {
            icon_sound?.visibility = View.GONE
            sound_text?.visibility = View.GONE
        }
    }

    private fun showLanguagePicker() {
        // The picker and the choose-language button are always shown one at a time.
        book_reader_pick_language.visibility = View.VISIBLE
        choose_language_button.visibility = View.GONE
    }

    private fun hideLanguagePicker() {
        book_reader_pick_language.visibility = View.GONE
        choose_language_button.visibility = View.VISIBLE
    }

    private fun updateChosenLanguage(languageCode: String) {
        val languageName = LanguageUtil.getLanguageFromCode(languageCode, applicationContext)
        choose_language_button?.text = languageName
        // Both lists are emptied and rebuilt so the checkmark moves to the newly chosen language.
        firstList.removeAllViews()
        secondList.removeAllViews()
        setupLanguagePicker()
    }

    private fun setupLanguagePicker() {
        // When online the book's audio languages are offered; when offline only its downloaded
        // languages are offered.
        var audios = bookReaderViewModel.book?.language?.audioLanguages as ArrayList<String>?
        if (!AppUtil.isConnected()) {
            audios = bookReaderViewModel.book?.downloadedLanguages
        }

        // Fewer than two languages leaves nothing to choose between, so the button is hidden.
        if (audios == null || audios.isEmpty() || audios.size <= 1) {
            choose_language_button?.visibility = View.GONE
            return
        }

        choose_language_button?.visibility = View.VISIBLE
        icon_close.setOnClickListener {
            hideLanguagePicker()
        }
        // Sorts the codes in place by their display names, not by the codes themselves.
        audios.sortWith { audio, audio2 -> LanguageUtil.getLanguageFromCode(
            audio, applicationContext
        ).compareTo(LanguageUtil.getLanguageFromCode(audio2, applicationContext)) }

        // In landscape, more than 7 languages are split across two columns. With 9, round(4.5)
        // gives 5, so the first list gets indices 0 to 4 and the second gets 5 to 8.
        if (bookReaderViewModel.isLandscape && audios.size > 7) {
            val startIndexList1 = 0
            val endIndexList1 = Math.round(audios.size / 2f)
            setupLanguageList(
                startIndexList1,
                endIndexList1,
                audios,
                firstList
            )

            val startIndexList2 = endIndexList1
            val endIndexList2 = audios.size
            setupLanguageList(startIndexList2, endIndexList2, audios, secondList)
        } else {
            val startIndex = 0
            val endIndex = audios.size
            setupLanguageList(startIndex, endIndex, audios, firstList)
        }
    }

    private fun setupLanguageList(
        start: Int,
        end: Int,
        audios: ArrayList<String>,
        listView: LinearLayout
    ) {
        // The end bound is exclusive.
        for (position in start until end) {
            val row = getRow(audios[position])
            listView.addView(row)
        }
        // The list is made visible even when the range is empty.
        listView.visibility = View.VISIBLE
    }

    private fun getRow(languageCode: String): LinearLayout {
        // Inflated without a parent and added to a list by setupLanguageList.
        val rowView = layoutInflater.inflate(
            R.layout.layout_choose_language_row, null
        ) as LinearLayout
        val audioLanguageName =
            LanguageUtil.getLanguageFromCode(languageCode, applicationContext)
        with(rowView.findViewById<View>(R.id.language_text) as TextView) {
            text = audioLanguageName
            // The tag keeps the language code for the click handler. A click updates the model,
            // rebuilds the lists and closes the picker.
            tag = languageCode
            setOnClickListener {
                bookReaderViewModel.updateLanguage(it.tag.toString())
                updateChosenLanguage(it.tag.toString())
                hideLanguagePicker()
            }
            // Only the row for the model's current language gets the accent color and the
            // checkmark.
            if (languageCode == bookReaderViewModel.getChosenLanguageCode()) {
                setTextColor(ContextCompat.getColor(applicationContext, R.color.colorAccent))
                rowView.findViewById<ImageView>(R.id.icon_checkmark).visibility = View.VISIBLE
            }
        }
        return rowView
    }

    override fun onPlaybackCompleted(playerDelegate: MediaPlayerDelegate) {
        super.onPlaybackCompleted(playerDelegate)
        // The player is released before the model hears about completion through
        // onPlayAudioCompleted.
        mediaPlayerDelegate.release()
        bookReaderViewModel.onPlayAudioCompleted()
    }

    override fun onProgressChanged(progress: Int) {
        super.onProgressChanged(progress)
        // Playback progress is passed straight to the model.
        bookReaderViewModel.setMediaPlayerProgress(progress)
    }
}
