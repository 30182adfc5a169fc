/*
 * Statistics event for jumping to a page, with the target held in to.
 */
package com.base.statistics

class BookPageSought(
        type: String,
        sessionId: String,
        timestamp: String,
        val to: Int) : Event(type, sessionId, timestamp)
