/*
 * Binds one book or search hit into a recycled list row. The constructor inflates the row and
 * looks up the cover, the three badge icons and the image container once, and the two setup
 * methods then set each of them on every binding. setupBook hands the book to BookCoverView and
 * sets the sound and language badges itself. setupSearchHit hides those badges and lets
 * BookCoverView show them after its cover loads. Both methods end by asking the shared Cache
 * whether the id is downloaded.
 */
package com.base.views.holder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.base.R
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.search.Hits
import com.base.views.widget.BookCoverView

/**
 * Whichever mode is passed, item_book is inflated; attachToRoot is false because the RecyclerView
 * adds the row itself, while parent still supplies the layout params.
 */
class BookViewHolder(parent: ViewGroup, mode: Int) :
    RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(
            when (mode) {
                WRAP_MODE -> R.layout.item_book
                else -> {
                    R.layout.item_book
                }
            },
            parent,
            false
        )
    ) {
    // Looked up once per holder and reused for every binding, so the inflated layout must contain
    // all five ids or construction fails.
    var cover: BookCoverView = itemView.findViewById(R.id.imgCover)
    var iconBookSound: ImageView = itemView.findViewById(R.id.icon_book_is_with_sound)
    var iconMultiLang: ImageView = itemView.findViewById(R.id.icon_book_is_with_multi_lang)
    var iconDownloadedBook: ImageView = itemView.findViewById(R.id.icon_book_is_downloaded)
    var container: RelativeLayout = itemView.findViewById(R.id.image_container)

    fun setupBook(book: Book?, tag: Any, onClickListener: View.OnClickListener) {
        cover.setupBook(book, tag, onClickListener)
        cover.visibility = View.VISIBLE
        container.visibility = View.VISIBLE

        // Both branches set the visibility because a recycled holder keeps whatever its previous
        // book left; a null book hides both badges.
        if (book?.hasSound() == true) {
            iconBookSound.visibility = View.VISIBLE
        } else {
            iconBookSound.visibility = View.GONE
        }
        if (book?.hasMultipleLanguages() == true) {
            iconMultiLang.visibility = View.VISIBLE
        } else {
            iconMultiLang.visibility = View.GONE
        }

        when {
            // An empty id hides the downloaded badge without consulting the Cache singleton;
            // otherwise the badge follows isBookDownloaded for that id.
            book!!.id.isEmpty() -> {
                iconDownloadedBook.visibility = View.GONE
            }
            Cache.sharedInstance().isBookDownloaded(book.id) -> {
                iconDownloadedBook.visibility = View.VISIBLE
            }
            else -> {
                iconDownloadedBook.visibility = View.GONE
            }
        }
    }

    // The sound and language icons are passed on only when the hit has them, and the cover view
    // makes them visible once its image loads; until then they are hidden, as a recycled holder
    // may still show its earlier hit's.
    fun setupSearchHit(hit: Hits, tag: Any, onClickListener: View.OnClickListener) {
        iconBookSound.visibility = View.GONE
        iconMultiLang.visibility = View.GONE
        val iconSound: ImageView? = if (hit.hasSound()) iconBookSound else null
        val iconTranslation: ImageView? = if (hit.hasMultipleLanguages()) iconMultiLang else null
        cover.setupSearchHit(hit, tag, onClickListener, iconSound, iconTranslation)
        // Only the container is shown here; the cover's own visibility is set in BookCoverView's
        // load callback.
        container.visibility = View.VISIBLE
        when {
            hit.id!!.isEmpty() -> {
                iconDownloadedBook.visibility = View.GONE
            }
            Cache.sharedInstance().isBookDownloaded(hit.id) -> {
                iconDownloadedBook.visibility = View.VISIBLE
            }
            else -> {
                iconDownloadedBook.visibility = View.GONE
            }
        }
    }

    // The setters are private, so other code can read these mode values but not change them; any
    // mode other than WRAP_MODE goes to the constructor's else branch.
    companion object {
        var WRAP_MODE = 1
            private set

        var CENTER_MODE = 2
            private set
        var VIEW_TYPE = CENTER_MODE
            private set
    }
}
