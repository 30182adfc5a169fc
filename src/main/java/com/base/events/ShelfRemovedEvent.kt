/*
 * Shelf removal result with the nullable shelf and whether the removal succeeded.
 */
package com.base.events

import com.base.models.bookshelf.Shelf

class ShelfRemovedEvent(
  val shelf: Shelf?,
  val isSuccess: Boolean
)
