/*
 * Result of removing a book from a shelf, identified by book id and shelf id.
 */
package com.base.events

class ShelvesBookRemovedEvent(
  val bookId: String,
  val shelfId: String,
  val isSuccess: Boolean
)
