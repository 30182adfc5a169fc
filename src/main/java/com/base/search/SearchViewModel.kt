/*
 * Holds the search state for a screen: the responses received so far, and a flag that blocks a new
 * request while one is running. doFirstSearch starts a query with no cursor. doSearch passes the
 * cursor of the last stored response so the next page follows on. Within this class, the flag is
 * reset only by clearSearchResponses.
 */
package com.base.search

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.base.enums.GAActionEnum
import com.base.managers.Manager
import com.base.managers.TrackingManager
import com.base.models.Cache
import com.base.views.activities.BookInfoActivity

class SearchViewModel : ViewModel() {

    var searchResponses : MutableList<SearchResponse> = mutableListOf()

    var isDoingSearch = false

    fun doFirstSearch(query: String?) {
        if (!query.isNullOrEmpty() && !isDoingSearch) {
            isDoingSearch = true
            Manager.sharedInstance().firstSearch(query)
        }
    }

    fun doSearch(query: String?) {
        if (!query.isNullOrEmpty() && !isDoingSearch) {
            isDoingSearch = true
            // With no stored responses the cursor is null, so this call sends no paging position.
            Manager.sharedInstance().search(query, cursor)
        }
    }

    fun closeKeyboard(activity: AppCompatActivity) {
        val view = activity.currentFocus
        if (view != null) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * If searchResponses holds three responses, only the third one's cursor is used. An empty list
     * gives null.
     */
    private val cursor: String?
        get() {
            if (searchResponses.isEmpty()) {
                return null
            }
            return searchResponses.last().cursor
        }

    fun clearSearchResponses() {
        searchResponses.clear()
        // The cache's search results are emptied together with the local responses, so neither
        // keeps stale hits.
        Cache.sharedInstance().searchResults.clear()
        isDoingSearch = false
    }

    fun showBook(hit: Hits, activity: AppCompatActivity) {
        // Throws if the hit has no id.
        val bookId = hit.id!!

        activity.startActivity(BookInfoActivity.newInstance(bookId, activity))

        TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.CLICK_BOOK_IN_SEARCH, "Book: " + hit.id)
    }
}
