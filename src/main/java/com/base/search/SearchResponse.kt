/*
 * One page of search hits plus an optional cursor.
 */
package com.base.search

data class SearchResponse(
    val data: ArrayList<Hits>?,
    val cursor: String?
)
