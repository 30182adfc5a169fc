/*
 * Holds promoted shelves, favourites and a private user list together.
 */
package com.base.models.bookshelf

data class BookShelf(
    var promo: List<Shelf>? = null,
    val favorites: Favourites? = null,
    private val users: List<User>? = null
)
