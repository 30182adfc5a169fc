/*
 * Kotlin extension helpers for the book reader: parsing clock-style times, marking words in a
 * WebView page through JavaScript, finding the audio clip for a moment, sizing a page to the
 * screen, checking free storage, and small activity, ViewPager and ImageView helpers. Highlighting
 * works in pairs: the previous element's class is cleared before the current one gets the active
 * class. The ViewPager stream writes whether the user turned the page into the shared
 * BookReaderViewModel on every scroll-state change, while emitting the selected page index.
 * Nothing here keeps state between calls, except the state inside each ViewPager subscription.
 */
package com.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.webkit.WebView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.base.enums.GAActionEnum
import com.base.managers.TrackingManager
import com.base.models.AudioFileInfo
import com.base.models.bookshelf.Book
import com.base.reader.BookReaderViewModel

import io.reactivex.Observable

import java.io.File

import kotlin.math.floor

import timber.log.Timber

/**
 * Compared with a Long byte count, so 3E8 means 300,000,000 bytes, which the low-space event logs
 * as about 286 MB.
 */
const val LOW_SPACE_THRESHOLD = 3E8f // Threshold limit 300MB

/**
 * A null map yields null instead of throwing, so `map[k]` works on a nullable map.
 */
operator fun <K, V> Map<K, V>?.get(k: K): V? {
    return this?.get(k)
}

fun <T> MutableList<T>.cleanThenAddAll(collection: Collection<T>) {
    clear()
    addAll(collection)
}

/**
 * Parts are read as hours, minutes and seconds from the left, and any may have decimals:
 * "0:01:02.5" gives 0 + 60000 + 2500 = 62500. "1:30" counts as 1 h 30 min (5,400,000), parts past
 * the third add 0, and an empty or non-numeric part throws NumberFormatException.
 */
fun String.toTimeInMilliSeconds(): Int = this.split(":")
    .map { it.toDouble() }
    .mapIndexed { index, d ->
        when (index) {
            0 -> (d * 60 * 60 * 1_000).toInt()
            1 -> (d * 60 * 1_000).toInt()
            2 -> (d * 1_000).toInt()
            else -> 0
        }
    }.reduce { acc, time -> acc + time }

/**
 * The id is placed inside a single-quoted JavaScript string, and the null callback means the
 * script's result is ignored.
 */
fun WebView.removeHighlighting(id: String) {
    evaluateJavascript(
        "javascript:" +
                "document.getElementById('$id').className= \"\";", null
    )
}

fun WebView.removeHighlighting(ids: List<String>) = ids.forEach { removeHighlighting(it) }

/**
 * Replaces the element's whole class name with the active overlay class.
 */
fun WebView.highlightWord(id: String) = evaluateJavascript(
    "javascript:" +
            "document.getElementById('$id').className= \"-epub-media-overlay-active\";", null
)

/**
 * Removing before adding means that, when both ids are equal, the word stays highlighted.
 */
fun WebView.continueHighlighting(currentId: String, previousId: String) {
    Timber.d("currentId: $currentId - previousId:$previousId")
    removeHighlighting(previousId)
    highlightWord(currentId)
}

/**
 * Both ends are inclusive, so a time on a shared boundary goes to the clip that comes first in the
 * list.
 */
fun List<AudioFileInfo>.findItemWithinTime(time: Int) = this.asSequence().firstOrNull {
    it.clipBegin <= time && it.clipEnd >= time
}

/**
 * Example: portrait 1080x1920 with a 600x800 page gives a ratio of 0.75 and a height of floor(1080
 * / 0.75) = 1440, so (1080, 1440). In landscape on 1920x1080, the width becomes 960 and the height
 * would be 1280, which is clamped to (810, 1080).
 */
fun AppCompatActivity.calcPageWidthAndHeight(book: Book?, isLandscape: Boolean): Pair<Int, Int> {

    val displayMetrics = DisplayMetrics()
    windowManager?.defaultDisplay?.getMetrics(displayMetrics)

    var width = displayMetrics.widthPixels
    val maxHeight = displayMetrics.heightPixels

    // EPUB page dimensions take precedence over the front-cover size, and toInt drops any
    // fraction.
    val imageWidth = if (book?.epubProperties == null) book?.frontcover_width ?: 0
    else book?.epubProperties?.pageWidth?.toInt() ?: 0
    val imageHeight = if (book?.epubProperties == null) book?.frontcover_height ?: 0
    else book?.epubProperties?.pageHeight?.toInt() ?: 0

    // Without a page size (none given, or a side of 0) the page takes the shape of the space it
    // has, instead of a ratio of NaN, 0 or infinity.
    val ratio = if (imageWidth > 0 && imageHeight > 0) imageWidth.toDouble() / imageHeight
    else (if (isLandscape) width / 2 else width).toDouble() / maxHeight
    // Landscape shows two pages side by side, so each page gets half the width.
    if (isLandscape) width /= 2

    var height = floor(width / ratio).toInt()

    // Clamping the height and recomputing the width from it keeps the page's aspect ratio.
    if (height >= maxHeight) {
        height = maxHeight
        width = floor(ratio * height).toInt()
    }

    return width to height
}

/**
 * The cast throws if the fragment is not attached or its host is not an AppCompatActivity.
 */
fun Fragment.calcPageWidthAndHeight(book: Book?, isLandscape: Boolean): Pair<Int, Int> =
    (activity as AppCompatActivity).calcPageWidthAndHeight(book, isLandscape)

/**
 * @return Returns false if the space is less or equal than the threshold, otherwise true.
 */
fun hasAvailableSpaceForStorage(): Boolean {
    val data: File = Environment.getDataDirectory()
    val stat = StatFs(data.path)
    // Bytes free for apps on the data partition, as block size times available blocks.
    val bytesAvailable: Long = stat.blockSizeLong * stat.availableBlocksLong
    if (bytesAvailable <= LOW_SPACE_THRESHOLD) {
        // Converts bytes to whole MiB: 157,286,400 bytes rounds to 150.
        val value = Math.round(bytesAvailable / (1024f * 1024f))
        TrackingManager.sharedInstance().sendGAEvent(
            GAActionEnum.LOW_MEMORY_WARNING,
            "Free memory: ${value}MB"
        )
        return false
    } else {
        return true
    }
}

fun AppCompatActivity.isLandScapeOrientation() =
    resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

/**
 * With the default empty Bundle, the started activity gets no extras.
 */
fun AppCompatActivity.startActivity(
    activity: Class<out AppCompatActivity>, bundle: Bundle = Bundle()
) {
    val intent = Intent(this, activity)
    intent.putExtras(bundle)
    startActivity(intent)
}

fun AppCompatActivity.enableFullScreen() =
    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

fun AppCompatActivity.enableScreenOn() =
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

/**
 * Each subscription adds its own listener and keeps its own scroll state.
 */
fun ViewPager.positionObservable(
    landscape: Boolean, bookReaderViewModel: BookReaderViewModel
): Observable<Int> =
    Observable.create<Int> { emitter ->
        var previousState = 0
        // This is true from the release of a drag until settling reaches idle. A programmatic
        // change goes idle to settling without dragging, so it stays false.
        var userScrollChange = false

        val pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
                if (previousState == ViewPager.SCROLL_STATE_DRAGGING
                    && state == ViewPager.SCROLL_STATE_SETTLING
                ) {
                    // UP --> settling
                    userScrollChange = true
                } else if (previousState == ViewPager.SCROLL_STATE_SETTLING
                    && state == ViewPager.SCROLL_STATE_IDLE
                ) {
                    // settling --> Idle
                    userScrollChange = false
                }
                previousState = state
                // Written on every state change, not just on page selection.
                bookReaderViewModel.hasTurnedPageManually = userScrollChange
            }

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                emitter.onNext(position)
            }
        }

        addOnPageChangeListener(pageChangeListener)
        // Disposing the subscription detaches the listener, so the pager does not keep calling a
        // finished emitter.
        emitter.setCancellable { removeOnPageChangeListener(pageChangeListener) }
    }

/**
 * Fades the image from opaque to transparent with accelerating speed. At the end it hides the
 * view, switches the host activity to immersive full screen and calls onFinished. The context must
 * be an AppCompatActivity or the end callback throws.
 */
fun ImageView.fadeOutAnimation(
    durationInMilliSeconds: Long,
    onFinished: () -> Unit = {}
) {
    // Cancels any running animation so only this fade drives the view.
    clearAnimation()

    val animation = AlphaAnimation(1.0f, 0.0f)

    val interpolator = AccelerateInterpolator()
    animation.interpolator = interpolator
    animation.duration = durationInMilliSeconds

    // false lets the child keep its own AccelerateInterpolator.
    val set = AnimationSet(false)
    set.addAnimation(animation)
    set.repeatCount = 1
    this.animation = set

    set.setAnimationListener(object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation) {}

        /**
         * Called right after the animation is complete,
         * as per [setAnimationListener]
         */
        override fun onAnimationEnd(animation: Animation) {
            // Change the visibility of the ImageView when the Animation is DONE
            // View.GONE does indeed make it disappear as expected.
            visibility = View.GONE
            (context as AppCompatActivity)
                .window
                .decorView
                .systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
            // Runs only after the view is gone and the system UI flags are set.
            onFinished()
        }

        override fun onAnimationRepeat(animation: Animation) {}
    })
}

/**
 * A null receiver never equals the non-null argument, so this returns false instead of throwing.
 */
fun String?.equalIgnoreCase(other: String) = this.equals(other, true)
