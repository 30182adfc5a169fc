/*
 * Shelf addition result with a name, a nullable shelf and a success flag defaulting to false.
 */
package com.base.events

import com.base.models.bookshelf.Shelf

class ShelfAddedEvent(
  val name: String?,
  val shelf: Shelf?,
  var isSuccess: Boolean = false
)
