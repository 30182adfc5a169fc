package com.base.models.database

import com.base.models.bookshelf.Book

/**
 * What is kept in SnappyDB about books on the device: the ids of the downloaded books and the Book
 * objects to show them offline. Both lists start empty, never null, because Cache uses them with
 * `!!` as soon as the object is created.
 */
class DownloadedBooks(
    var downloadedBooks: ArrayList<String>? = ArrayList(),
    var offlineBooks: ArrayList<Book>? = ArrayList()
)
