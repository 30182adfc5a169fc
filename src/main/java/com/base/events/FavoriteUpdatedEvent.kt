/*
 * Reports whether a favorite update succeeded, with the affected book, which may be null.
 */
package com.base.events

import com.base.models.bookshelf.Book

class FavoriteUpdatedEvent(val isSuccess: Boolean, val book: Book?)
