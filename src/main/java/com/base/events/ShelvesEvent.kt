/*
 * Shelf list result whose success is derived: true exactly when the shelves list is not null.
 */
package com.base.events

import com.base.models.bookshelf.Shelf

import java.util.ArrayList

class ShelvesEvent(val shelves: ArrayList<Shelf>?) {

  val isSuccess: Boolean
    get() = shelves != null

}
