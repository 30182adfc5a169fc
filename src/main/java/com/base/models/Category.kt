/*
 * Plain immutable category record; every field, including the bookshelves list, may be null.
 */
package com.base.models

data class Category(
    val _id: String?,
    val name: String?,
    val image: String?,
    val type: String?,
    val bookshelves: ArrayList<String>?
)
