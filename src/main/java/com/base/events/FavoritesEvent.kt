/*
 * Favorites result event with a success flag and a nullable list of books.
 */
package com.base.events

import com.base.models.bookshelf.Book

import java.util.ArrayList

class FavoritesEvent(
    val isSuccess: Boolean,
    val books: ArrayList<Book>?
)
