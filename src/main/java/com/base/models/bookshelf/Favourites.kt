/*
 * Holds a favourites collection, identified by an id, with a replaceable book list.
 */
package com.base.models.bookshelf

import java.util.ArrayList

data class Favourites(
    val _id: String? = null,
    var books: ArrayList<Book>? = null
)
