package com.base.events

import com.base.models.bookshelf.Book

/**
 * Result of one page of a tag's books. tag and offset say which request it answers; books is null
 * when the request failed.
 */
class TagEvent(
  val tag: String?,
  val offset: Int,
  val isSuccess: Boolean,
  val books: ArrayList<Book>?
)
