/*
 * Runs a timed callback when a press begins. ACTION_DOWN marks the view clickable and posts a
 * Runnable on a Handler that all instances share. If that Runnable runs before ACTION_CANCEL
 * removes it, it clears clickability and notifies the listener set through setListener.
 */
package com.base.views.widget

import android.content.Context
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

class TouchDownImageView : AppCompatImageView, View.OnTouchListener {
    interface Listener {
        fun onTouchDownReady(touchDownImageView: TouchDownImageView)
    }

    private var listener: Listener? = null
    private val callback = Runnable {
        isClickable = false
        if (null != listener) {
            listener!!.onTouchDownReady(this@TouchDownImageView)
        }
    }

    constructor(context: Context) : super(context) {
        setOnTouchListener(this)
        // Each construction replaces the shared Handler with one bound to the constructing
        // thread's Looper, so every instance posts through the most recently created one.
        Companion.handler = Handler()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setOnTouchListener(this)
        Companion.handler = Handler()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        setOnTouchListener(this)
        Companion.handler = Handler()
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isClickable = true
                Companion.handler?.postDelayed(callback, TOUCH_TIME)
            }
            MotionEvent.ACTION_CANCEL -> Companion.handler?.removeCallbacks(callback)
        }

        // The view's own onTouchEvent decides whether later events of the gesture arrive here;
        // because the view is clickable after ACTION_DOWN, it takes the down event.
        return super.onTouchEvent(event)
    }

    companion object {
        private const val TOUCH_TIME = 0L
        private var handler: Handler? = null
    }
}
