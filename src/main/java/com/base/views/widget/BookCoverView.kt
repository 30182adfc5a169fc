/*
 * Sizes and fills a book cover so it fits within the shelf's maximum cover height and width while
 * keeping its aspect ratio. For a Book, the ratio comes from its stored front-cover dimensions and
 * the thumbnail loads at once. For a search hit, the ratio is known only after a first Picasso
 * fetch into a Target, after which the same URL is loaded into the view. Both paths try Picasso's
 * cache before the network.
 */
package com.base.views.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatImageView

import com.base.R
import com.base.models.bookshelf.Book
import com.base.search.Hits
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import kotlin.math.max

class BookCoverView : AppCompatImageView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setupBook(book: Book?, tag: Any, onClickListener: View.OnClickListener) {
        // A null book returns before the tag, listener or size are touched, so the view keeps its
        // previous binding.
        if (book == null) return

        var maxCoverHeight = resources.getDimension(R.dimen.shelf_cover_max_height)
        var maxCoverWidth = resources.getDimension(R.dimen.shelf_cover_max_width)
        val width = book.frontcover_width
        val height = book.frontcover_height
        // The longer side is held at its maximum and the other is scaled by the ratio: with maxima
        // of 200 high and 150 wide, a 300x600 cover becomes 100x200 and a 600x300 cover becomes
        // 150x75. Adding 0f forces float division, and max(1, ...) avoids dividing by zero, so a
        // 0x0 size gives width 150 and height 0.
        if (height > width) {
            maxCoverWidth = maxCoverHeight * (width + 0f) / max(1, height)
        } else {
            maxCoverHeight = maxCoverWidth * (height + 0f) / max(1, width)
        }

        // The view must already have layout params, as it does after inflation into a parent; they
        // are changed in place and reassigned so that a new layout is requested.
        val params: ViewGroup.LayoutParams = layoutParams
        params.width = maxCoverWidth.toInt()
        params.height = maxCoverHeight.toInt()
        layoutParams = params
        this.tag = tag
        setOnClickListener(onClickListener)

        // Try the cached cover first, fall back to loading it from the network
        Picasso.get().load(book.frontcoverThumbnail).networkPolicy(NetworkPolicy.OFFLINE).into(this, object :
            Callback {
            override fun onSuccess() {}

            override fun onError(e: Exception) {
                Picasso.get().load(book.frontcoverThumbnail).into(this@BookCoverView)
            }
        })
    }

    /**
     * The search hit's cover load. Picasso holds a Target only weakly, so the view keeps it until
     * the next binding, which cancels it and the view's own load: an earlier hit's cover must not
     * land on a rebound view.
     */
    private var hitTarget: Target? = null

    fun setupSearchHit(hit: Hits, tag: Any, onClickListener: View.OnClickListener, soundIcon: ImageView?, multiLangIcon: ImageView?) {
        this.tag = tag
        setOnClickListener(onClickListener)
        // The old Target has to be cancelled before the field is overwritten, because after that
        // nothing refers to it.
        hitTarget?.let { Picasso.get().cancelRequest(it) }
        Picasso.get().cancelRequest(this)

        hitTarget = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                var maxCoverHeight = resources.getDimension(R.dimen.shelf_cover_max_height)
                var maxCoverWidth = resources.getDimension(R.dimen.shelf_cover_max_width)
                // The size comes from the fetched bitmap, so the same scaling as in setupBook
                // applies to the image's real dimensions.
                val width = bitmap!!.width
                val height = bitmap.height
                if (height > width) {
                    maxCoverWidth = maxCoverHeight * (width + 0f) / max(1, height)
                } else {
                    maxCoverHeight = maxCoverWidth * (height + 0f) / max(1, width)
                }

                val params: ViewGroup.LayoutParams = layoutParams
                params.width = maxCoverWidth.toInt()
                params.height = maxCoverHeight.toInt()
                layoutParams = params

                Picasso.get().load(hit.frontCoverUrl).networkPolicy(NetworkPolicy.OFFLINE).into(this@BookCoverView, object : Callback {
                    // Only the success of this offline load makes the view and the icons it was
                    // given visible; null icons are skipped.
                    override fun onSuccess() {
                        visibility = View.VISIBLE
                        soundIcon?.visibility = View.VISIBLE
                        multiLangIcon?.visibility = View.VISIBLE
                    }

                    override fun onError(e: Exception) {
                        Picasso.get().load(hit.frontCoverUrl).into(this@BookCoverView)
                    }
                })
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

            override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {}

        }
        // This first fetch only measures the cover; the image that is shown comes from the second
        // load inside onBitmapLoaded.
        Picasso.get().load(hit.frontCoverUrl).into(hitTarget!!)

    }
}
