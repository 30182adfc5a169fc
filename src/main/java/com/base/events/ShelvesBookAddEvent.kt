/*
 * Result of adding a book to a shelf, where the book is required and the shelf nullable.
 */
package com.base.events

import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf

class ShelvesBookAddEvent(val book: Book,
                          val shelf: Shelf?,
                          val isSuccess: Boolean)
