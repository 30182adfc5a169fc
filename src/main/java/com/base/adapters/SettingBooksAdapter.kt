/*
 * Builds rows for a BaseAdapter list of books, each with cover, title and remove button, reusing
 * row views where it can. A tap on a row stores the book in the shared Cache and then starts
 * BookInfoActivity. A tap on the remove button or a long press on the row hands that view to
 * removeBookClickListener, and both views carry the row's Book as their tag. getItem returns null
 * and getItemId returns 0 for every position, so callers read books directly.
 */
package com.base.adapters

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.base.R
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.views.activities.BookInfoActivity
import com.base.views.widget.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso

class SettingBooksAdapter(val activity: Activity, books: List<Book>, val removeBookClickListener: View.OnClickListener?) : BaseAdapter(),
    View.OnLongClickListener {
    /**
     * A new list is read when the list view next asks for count and rows, for example after
     * notifyDataSetChanged.
     */
    var books:List<Book>  = books

    override fun getCount(): Int {
        return books.size
    }

    override fun getItem(i: Int): Any? {
        return null
    }

    override fun getView(position: Int, convertView: View?, viewGroup: ViewGroup): View {

        var rowView: View
        val holder: ViewHolder
        val book = books[position]

        if (convertView == null) {
            val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflating with a null parent drops the layout params set on the row's root.
            rowView = inflater.inflate(R.layout.row_settings_books, null)

            holder = ViewHolder(rowView)
            rowView.tag  = holder

        } else {
            rowView = convertView
            // the row's tag is replaced by its book below, so the holder may have to be rebuilt
            holder = convertView.tag as? ViewHolder ?: ViewHolder(convertView)
        }

        if (book != null) {
            // The cover is tried from Picasso's cache first; onError loads it again with the
            // default policy.
            Picasso.get().load(book.frontcoverThumbnail).networkPolicy(NetworkPolicy.OFFLINE).into(holder.bookCoverImage!!, object :
                Callback {
                       override fun onSuccess() {
                       }

                       override fun onError(e: Exception) {
                           Picasso.get().load(book.frontcoverThumbnail).into(holder.bookCoverImage) }

               })

            holder.booktitle!!.text  = book.title
            // The button's tag is what lets the remove listener know which book was chosen.
            holder.removeBookButton!!.setTag(book)
            holder.removeBookButton!!.setOnClickListener({ view -> onRemoveClicked(view) })
            // The lambda holds this row's book, so a recycled row opens the book it now shows.
            rowView.setOnClickListener { view -> onBookClicked(view, book) }
            // This replaces the ViewHolder tag set at inflation, so the long-press view handed to
            // the remove listener carries the Book.
            rowView.setTag(book)
            rowView.setOnLongClickListener(this)


        }

        return rowView
    }


    private fun onBookClicked(view: View, book: Book) {
        Cache.sharedInstance().bookToShow = book
        val context = view.context
        context.startActivity(BookInfoActivity.newInstance(context))
    }

    private fun onRemoveClicked(view: View) {
        removeBookClickListener?.onClick(view)
    }

    /**
     * Returning true consumes the long press, so the row's click handler does not also run.
     */
    override fun onLongClick(view: View): Boolean {
        removeBookClickListener?.onClick(view)
        return true
    }

    override fun getItemId(i: Int): Long {
        return 0
    }

    /**
     * Each lookup throws if row_settings_books lacks the id or holds another view type.
     */
    class ViewHolder(view: View) {
        var bookCoverImage: RoundedImageView? = null
        var booktitle: TextView? = null
        var removeBookButton: ImageView? = null

        init {
            this.bookCoverImage  = view.findViewById<View>(
                R.id.book_cover_image
            ) as RoundedImageView
            this.booktitle  = view.findViewById<View>(
                R.id.offline_book_title
            ) as TextView
            this.removeBookButton  = view.findViewById<View>(
                R.id.settings_remove_button
            ) as ImageView
        }
    }

}
