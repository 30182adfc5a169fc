package com.base.events

import com.base.models.bookshelf.Shelf

/**
 * fallbackShelfId is private; read shelfId, which returns it only when shelf is null.
 */
class ShelfLoadedEvent(
  private val fallbackShelfId: String?,
  val shelf: Shelf?,
  var isSuccess: Boolean = false
) {

  // Prefers the loaded shelf's own id over the one the event was created with
  val shelfId: String?
    get() {
      return if (shelf != null) shelf.id else fallbackShelfId
    }

}
