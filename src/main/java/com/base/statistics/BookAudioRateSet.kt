/*
 * Statistics event for a book's audio playback rate, stored as a Double.
 */
package com.base.statistics

class BookAudioRateSet(
        type: String,
        sessionId: String,
        timestamp: String,
        val rate: Double) : Event(type, sessionId, timestamp)
