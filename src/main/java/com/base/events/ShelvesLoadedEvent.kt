/*
 * Holds a shelf-loading result: shelves, cache flag, success, offset and message.
 */
package com.base.events

import com.base.models.bookshelf.Shelf

class ShelvesLoadedEvent(val shelves: ArrayList<Shelf>?, val isCached: Boolean = false, var isSuccess: Boolean = false, val offset: Int = 0, val message: String? = null)
