/*
 * Single book result event with success and content flags and a nullable book.
 */
package com.base.events

import com.base.models.bookshelf.Book

class BookEvent(
  val isSuccess: Boolean,
  val containsContent: Boolean,
  val book: Book?
)
