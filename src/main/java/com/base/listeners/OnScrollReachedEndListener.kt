/*
 * Calls onReachedEnd when a scroll brings the last items of a RecyclerView into view, for example
 * to load more data.
 */
package com.base.listeners

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class OnScrollReachedEndListener(private val recyclerView: RecyclerView) : RecyclerView.OnScrollListener() {

    private var previousTotal = 0
    private val visibleThreshold = 1

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val layoutManager = recyclerView.layoutManager!!

        val visibleItemCount = this.recyclerView.childCount
        val totalItemCount = layoutManager.itemCount

        var firstVisibleItem = 0

        if (layoutManager is LinearLayoutManager) {
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
        } else if (layoutManager is StaggeredGridLayoutManager) {
            // For staggered grids, takes the largest first-visible position across all spans,
            // starting from 0.
            val positions = layoutManager.findFirstVisibleItemPositions(null)
            var largestItemSeen = 0
            for (position in positions) {
                if (position > largestItemSeen) {
                    largestItemSeen = position
                }
            }
            firstVisibleItem = largestItemSeen
        }

        // Check if we've scrolled to the end of the list
        if (firstVisibleItem == -1)
            // Position -1 means no item is visible, so the end check is skipped.
            return


        // Example: with 20 items, 5 visible and first visible 14, the test is 15 <= 15 and fires;
        // at 13 it does not. The test holds again on each later scroll, so onReachedEnd can be
        // called repeatedly.
        if (totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold) {
            onReachedEnd()
        } else if (totalItemCount > previousTotal) {
            previousTotal = totalItemCount
        }

    }

    abstract fun onReachedEnd()
}
