/*
 * Filtered book query result, echoing filter, value and offset alongside success and a nullable
 * book list.
 */
package com.base.events

import com.base.models.bookshelf.Book

import java.util.ArrayList

class BooksFilterEvent(
  var filter: String? = null,
  var value: String?  = null,
  val offset: Int,
  var   isSuccess: Boolean = false,
  val books: ArrayList<Book>?)
