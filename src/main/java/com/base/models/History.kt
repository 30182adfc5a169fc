package com.base.models

import com.base.models.bookshelf.Book

/**
 * The books the user has read, most recent first. Stored in SnappyDB and posted on the bus for
 * the history shelf. books defaults to null, so the class also has the no-argument constructor
 * the database needs.
 */
class History(var books: ArrayList<Book>? = null)
