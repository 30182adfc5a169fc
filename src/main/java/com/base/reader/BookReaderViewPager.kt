/*
 * A right-to-left-capable ViewPager that watches touches with a GestureDetector to react to fast
 * horizontal flings. A fling toward the start of the book moves back exactly one item: leftward in
 * RTL mode, rightward in LTR mode. A fling that moves forward, or one below the speed threshold,
 * is not consumed, so the base pager handles it.
 */
package com.base.reader

import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import com.duolingo.open.rtlviewpager.RtlViewPager
import timber.log.Timber
import kotlin.math.abs

class BookReaderViewPager : RtlViewPager {

    //FOR LANDSCAPE MODE
    var isLandscape = false
    var isRTL = false

    /**
     * This is in pixels per second, the unit GestureDetector reports.
     */
    val SWIPE_THRESHOLD_VELOCITY = 200

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attributeSet: AttributeSet) :
            super(context, attributeSet)

    val simpleDetector: GestureDetector.SimpleOnGestureListener = object: GestureDetector.SimpleOnGestureListener() {
        override fun onFling(
            e1: MotionEvent?,
            e2: MotionEvent?,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            try {
                // A fling at -150 is ignored here, so the pager's own swipe logic takes it.
                if(abs(velocityX) < SWIPE_THRESHOLD_VELOCITY)
                    return false
                if(isRTL)
                    return checkFlingRTL(velocityX)
                return  checkFlingLTR(velocityX)
            } catch (e: Exception) {
                Timber.e(e)
                return false
            }
        }
    }

    private val pagesToTurn : Int get() {
        return 1;
    }

    val detector = GestureDetector(simpleDetector)
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // When the detector consumes an event, the base pager never receives it.
        return if (detector.onTouchEvent(ev)) true else super.onTouchEvent(ev)
    }

    internal fun checkFlingRTL(velocityX: Float): Boolean {
        // RTL Case
        // Fling to the left
        if(velocityX < 0) {
            swipePrevPage();
            return true;
        }
        return false
    }

    internal fun checkFlingLTR(velocityX: Float): Boolean {
        // LTR
        // Fling to the right
        if(velocityX > 0) {
            swipePrevPage();
            return true;
        }
        return false
    }

    private fun swipePrevPage()
    {
        val currentPage = getCurrentItem()
        // At item 0 this asks for -1, which ViewPager clamps to the first item.
        setCurrentItem(currentPage - pagesToTurn)
    }
}
