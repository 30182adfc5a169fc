/*
 * Shows search hits in a list, one BookViewHolder per hit, keyed by each hit's id. The adapter
 * keeps the caller's list and changes it in place. clear empties it, and appendHits replaces hits
 * already present or appends new ones; both then refresh the whole list. When a build flag is set,
 * binding hides hits that are on a filter list.
 */
package com.base.search

import android.view.View
import android.view.ViewGroup
import com.base.BuildConfig
import com.base.adapters.StableIdAdapter
import com.base.enums.BooksToFilterOut
import com.base.views.holder.BookViewHolder

class SearchResultAdapter(private val mode: Int, private val hits: MutableList<Hits>?, private val onClickListener: View.OnClickListener) : StableIdAdapter<BookViewHolder>() {

    override fun getId(position: Int): String {
        // Throws if the adapter was built with a null list. Every hit with a null id maps to the
        // same empty id.
        return hits!![position].id ?: ""
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BookViewHolder {
        return BookViewHolder(parent, mode)
    }

    override fun onBindViewHolder(holder: BookViewHolder, position: Int) {
        val hit = hits!![position]

        // A filtered hit still counts in getItemCount and keeps its position; setupSearchHit is
        // skipped and a recycled holder's earlier hit is hidden.
        if (BuildConfig.FILTER_BOOKS_NOT_SUPPORTED && BooksToFilterOut.booksToFilter.contains(hit.id)) {
            holder.container.visibility = View.GONE
            return
        }

        holder.setupSearchHit(hit, SearchResultTag(hit), onClickListener)
    }

    override fun getItemCount(): Int {
        return hits?.size ?: 0
    }

    fun clear() {
        hits?.clear()
        notifyDataSetChanged()
    }

    fun appendHits(hits: ArrayList<Hits>) {
        for (hit in hits) {
            // Matching uses Hits.equals. An equal hit is overwritten at its old position, and any
            // other hit is appended at the end.
            val index = this.hits!!.indexOf(hit)

            if (index == -1) {
                this.hits.add(hit)
            } else {
                this.hits[index] = hit
            }
        }

        // A single full refresh runs after the loop, even if nothing changed.
        notifyDataSetChanged()
    }

    class SearchResultTag(var hit: Hits)
}
