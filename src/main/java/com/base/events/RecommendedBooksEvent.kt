/*
 * Recommended books result with success and content flags and a nullable book list.
 */
package com.base.events

import com.base.models.bookshelf.Book

import java.util.ArrayList

class RecommendedBooksEvent(
    val isSuccess: Boolean,
    val isContainsContent: Boolean,
    val recommendedBooks: ArrayList<Book>?
)
