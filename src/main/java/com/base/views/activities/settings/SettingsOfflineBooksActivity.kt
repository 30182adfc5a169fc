/*
 * Shows the books stored for offline use and lets the user delete them after a confirmation
 * dialog. loadInitialData reads the downloaded book ids from Cache, starts a spinning loader and
 * asks Manager for those books. The outcome comes back as a GetOfflineBooksEvent on the bus, and
 * the activity is subscribed only between onResume and onPause. On success, updateView rebuilds
 * the list from Cache.offlineBooks; on failure, an offline or error view with a reload button
 * calls loadInitialData again. A confirmed delete posts a RemoveBookOfflineEvent, which this
 * activity also receives, and it then rebuilds the list.
 */
package com.base.views.activities.settings

import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.base.R
import com.base.ZalbetecApplication
import com.base.adapters.SettingBooksAdapter
import com.base.enums.GAActionEnum
import com.base.enums.GetOfflineBooksEvent
import com.base.events.RemoveBookOfflineEvent
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.utilities.AppUtil
import com.base.utilities.LanguageUtil
import com.base.views.activities.BaseActivity
import com.squareup.otto.Subscribe

class SettingsOfflineBooksActivity : BaseActivity(), View.OnClickListener {
	/**
	 * offlineBooks is set only by updateView; once it is non-empty, loadInitialData skips fetching
	 * again.
	 */
	private var adapter: SettingBooksAdapter? = null
	private var offlineBooks: ArrayList<Book>? = null
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, which
	 * is the main thread, so the delayed fade can touch views.
	 */
	private val handler = Handler()
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_settings_books)
		initView()
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
	}

	/**
	 * Events posted while the activity is paused are not delivered here, so a reply that arrives
	 * then is not shown.
	 */
	override fun onResume() {
		Manager.sharedInstance().bus().register(this)
		super.onResume()
	}

	override fun onPause() {
		Manager.sharedInstance().bus().unregister(this)
		super.onPause()
	}

	override fun loadInitialData() {
		if (this.offlineBooks != null && !offlineBooks!!.isEmpty()) {
			return
		}
		// The list stays hidden until the loader's fade-out ends in hideLoadingScreen.
		this.findViewById<View>(R.id.list_container).visibility = View.GONE
		// The !! throws if the cache returns no downloaded-books record.
		val downloadedBooks = Cache.sharedInstance().getDownloadedBooks()!!
		val downloadedBookIds =
			downloadedBooks.downloadedBooks
		// With no ids, no request is made and hideLoadingScreen never runs, so only the message is
		// shown.
		if (downloadedBookIds == null || downloadedBookIds.isEmpty()) {
			(this.findViewById<View>(R.id.no_books_message) as TextView).text =
				getString(R.string.settings_offline_no_downloaded_books_message)
			findViewById<View>(R.id.no_books_message).visibility = View.VISIBLE
			return
		}
		findViewById<View>(R.id.loading_logo).visibility = View.VISIBLE

		val myAnim = AnimationUtils.loadAnimation(
			ZalbetecApplication.sharedInstance().applicationContext,
			R.anim.rotate_loader
		)
		(this.findViewById<View>(R.id.loading_logo) as ImageView).startAnimation(myAnim)

		// updateView reads the fetched books from Cache.offlineBooks rather than from this call.
		Manager.sharedInstance().getBookById(downloadedBookIds)
	}

	private fun initView() {
		findViewById<RelativeLayout>(R.id.toolbar_arrow_back).setOnClickListener(this)
		this.findViewById<TextView>(R.id.toolbar_title).setText(R.string.settings_title_offline_books)

		if (LanguageUtil.isDeviceLanguageArabic())
			this.findViewById<ImageView>(R.id.icon_back).setImageDrawable( ContextCompat.getDrawable(applicationContext, R.drawable.icon_action_back_ara) )
	}

	@Subscribe
	fun onGetOfflineBooksEvent(event: GetOfflineBooksEvent) {
		// The loader is hidden in every branch, and the end of its fade also reveals
		// list_container, even behind an offline or error view.
		this.hideLoadingScreen()
		// A successful reply with no content falls through to the connectivity check and shows the
		// offline or error view.
		if (event.wasSuccessful() && event.containsContent()) {
			this.updateView()
		} else if (!AppUtil.isConnected()) {
			this.findViewById<View>(R.id.offline_reload_button).setOnClickListener(this)
			this.findViewById<View>(R.id.offline_reload_container).visibility = View.VISIBLE
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.OFFLINE_BOOKS_SHOWING_OFFLINE_VIEW)
		} else {
			this.findViewById<View>(R.id.error_reload_button).setOnClickListener(this)
			this.findViewById<View>(R.id.error_reload_container).visibility = View.VISIBLE
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.OFFLINE_BOOKS_SHOWING_ERROR_VIEW)
		}
	}

	@Subscribe
	fun onRemoveBookOfflineEvent(event: RemoveBookOfflineEvent) {
		// A failed removal leaves the list unchanged.
		if(event.wasSuccessful()){
			this.updateView()
		}
	}

	// After a short delay, fade the loader out and reveal the book list
	private fun hideLoadingScreen() {
		// The delay is 700 ms and the fade lasts 500 ms, so the list appears about 1.2 s after the
		// event.
		handler.postDelayed({
			findViewById<View>(R.id.loading_logo).clearAnimation()

			val fadeOut: Animation = AlphaAnimation(1f, 0f)
			fadeOut.interpolator = AccelerateInterpolator()
			fadeOut.duration = 500

			val animation = AnimationSet(false)
			animation.addAnimation(fadeOut)
			animation.repeatCount = 1
			findViewById<View>(R.id.loading_logo).animation = animation

			animation.setAnimationListener(object : Animation.AnimationListener {
				override fun onAnimationEnd(animation: Animation) {
					findViewById<View>(R.id.loading_logo).visibility = View.GONE
					findViewById<View>(R.id.list_container).visibility = View.VISIBLE
				}

				override fun onAnimationRepeat(animation: Animation) {}
				override fun onAnimationStart(animation: Animation) {}
			})
		}, 700)
	}

	/**
	 * The list is rebuilt from scratch each time. For example, 3 cached books give adapter.count
	 * 3, so getView runs three times with no view to reuse and three new rows are added to the
	 * LinearLayout.
	 */
	private fun updateView() {
		offlineBooks = Cache.sharedInstance().offlineBooks
		if (offlineBooks == null || offlineBooks!!.isEmpty()) {
			findViewById<View>(R.id.no_books_message).visibility = View.VISIBLE
			findViewById<View>(R.id.list_container).visibility = View.GONE
			return
		}
		// An earlier answer may have found no books (e.g. one offline), so its message is hidden
		// again.
		findViewById<View>(R.id.no_books_message).visibility = View.GONE
		(findViewById<View>(R.id.settings_books_list) as LinearLayout).removeAllViews()
		adapter = SettingBooksAdapter(this, offlineBooks!!, removeBookClickListener)
		for (i in 0 until adapter!!.count) {
			val view = adapter!!.getView(i, null, findViewById<View>(R.id.settings_books_list) as LinearLayout)

			view?.let {
				findViewById<LinearLayout>(R.id.settings_books_list).addView(view)
			}
		}
	}

	/**
	 * displayPopup casts the clicked view's tag to Book, so each view that uses this listener must
	 * carry its Book as its tag, or the cast throws.
	 */
	private val removeBookClickListener = View.OnClickListener { v -> displayPopup(v) }

	private fun displayPopup(v: View) {
		val book = v.tag as Book
		val title = getString(R.string.book_info_remove_book_title)
		val message = String.format(getString(R.string.book_info_remove_book_message), book.title)
		AlertDialog.Builder(this).setTitle(title).setMessage(message)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.delete, DialogInterface.OnClickListener { dialog, which ->
				val isDeleted = Manager.sharedInstance().deleteBook(book)
				if (isDeleted) {
					Manager.sharedInstance().bus().post(RemoveBookOfflineEvent(isDeleted))
					TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.DELETED_OFFLINE_BOOK,"From: settings, BookId: ${book.id}")
				}
			}).show()
	}

	override fun onClick(v: View) {
		val id = v.id
		if (id == R.id.toolbar_arrow_back) {
			onBackPressed()
		} else if (id == R.id.offline_reload_button) {
			// Hidden before retrying; a further failure shows its own view again.
			findViewById<View>(R.id.offline_reload_container).visibility = View.GONE
			// The earlier failure left offlineBooks unset, so loadInitialData does not return
			// early and fetches again.
			loadInitialData()
			TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_OFFLINE_BOOKS_RELOAD_OFFLINE_BUTTON)
		} else if (id == R.id.error_reload_button) {
			findViewById<View>(R.id.error_reload_container).visibility = View.GONE
			loadInitialData()
			TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_OFFLINE_BOOKS_RELOAD_ERROR_BUTTON)
		}
	}
}
