/*
 * Request body carrying a single search term.
 */
package com.base.search

data class SearchBody(
    val searchTerm: String
)
