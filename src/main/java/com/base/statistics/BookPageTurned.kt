/*
 * Statistics event for a page turn, recording its Direction and Spread values.
 */
package com.base.statistics

class BookPageTurned(
        type: String,
        sessionId: String,
        timestamp: String,
        val direction: Direction,
        val spread: Spread) : Event(type, sessionId, timestamp)
