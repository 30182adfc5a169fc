/*
 * Search result echoing the query text, with a success flag defaulting to false and nullable hits.
 */
package com.base.events

import com.base.search.SearchResponse

class SearchEvent(
  var text: String? = null,
  var isSuccess: Boolean = false,
  val hits: SearchResponse?
)
