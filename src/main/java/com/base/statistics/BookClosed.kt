/*
 * Statistics event for closing a book, with only the base fields.
 */
package com.base.statistics

class BookClosed(
        type: String,
        sessionId: String,
        timestamp: String) : Event(type, sessionId, timestamp)
