/*
 * Feeds a list of books, optionally tied to a shelf, into a RecyclerView through BookViewHolder,
 * and gives each position's book id to StableIdAdapter through getId. The secondary constructors
 * chain to the primary one: a shelf supplies its books, and the list-only form picks
 * BookViewHolder.WRAP_MODE. Binding hides books that the build flags filter out by collapsing
 * their row, while they stay in the list. setShelf replaces the list and appendBooks merges into
 * it, and both redraw every row.
 */
package com.base.adapters

import android.view.View
import android.view.ViewGroup
import com.base.BuildConfig
import com.base.enums.BooksToFilterOut
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.views.holder.BookViewHolder

class BooksAdapter(private val mode: Int, private var books: MutableList<Book>?, private val onClickListener: View.OnClickListener) : StableIdAdapter<BookViewHolder>() {

    private var shelf: Shelf? = null

    /**
     * A null shelf gives a null list, which getItemCount reports as zero rows.
     */
    constructor(shelf: Shelf?, onClickListener: View.OnClickListener) : this(shelf?.books, onClickListener) {
        this.shelf = shelf
    }

    constructor(books: MutableList<Book>?, onClickListener: View.OnClickListener) : this(BookViewHolder.WRAP_MODE, books, onClickListener)

    /**
     * RecyclerView asks only for positions below getItemCount, which is zero while books is null,
     * so the !! is reached only with a list.
     */
    override fun getId(position: Int): String {
        return books!![position].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(parent, mode)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        var show: Boolean
        val book = books!![position]
        // A book is hidden if the build filters unsupported books and its id is listed. It is also
        // hidden if EPUB1 filtering is on and its epub version is exactly "1". A hidden book keeps
        // its position and skips setupBook; a recycled holder's earlier book is hidden.
        show = !(BuildConfig.FILTER_BOOKS_NOT_SUPPORTED && BooksToFilterOut.booksToFilter.contains(book.id))

        if (show) {
            if (BuildConfig.FILTER_EPUB1_BOOKS) {
                if (book.epubProperties != null) {
                    val version = book.epubProperties?.version
                    if (version != null && version.length > 0 && version == "1") {
                        show = false
                    }
                }
            }
        }
        if (show)
        {
            // The tag pairs the book with the current shelf, which is null when the adapter was
            // built from a plain list.
            holder.setupBook(book, BookShelfTag(book, shelf), onClickListener)
        } else {
            holder.container.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return books?.size ?: 0
    }

    fun getBooks(): MutableList<Book>? {
        return books
    }

    private fun setBooks(books: MutableList<Book>?) {
        this.books = books
        notifyDataSetChanged()
    }

    /**
     * Books are matched by Book equality through indexOf, so a match is replaced in place and a
     * new one goes to the end; for example, [A, B] plus [B', C] with B' equal to B gives [A, B',
     * C].
     */
    fun appendBooks(books: ArrayList<Book>) {

        if (this.books == null) {
            this.books = ArrayList()
        }

        for (book in books) {
            val i = this.books!!.indexOf(book)
            if (i == -1)
                this.books!!.add(book)
            else
                this.books!![i] = book
        }

        notifyDataSetChanged()
    }

    fun getShelf(): Shelf? {
        return shelf
    }

    /**
     * The shelf is stored before setBooks redraws, so tags built by the following binds carry the
     * new shelf.
     */
    fun setShelf(shelf: Shelf) {
        this.shelf = shelf
        setBooks(shelf.books)
    }

    class BookShelfTag(var book: Book, var shelf: Shelf?) {

    }
}
