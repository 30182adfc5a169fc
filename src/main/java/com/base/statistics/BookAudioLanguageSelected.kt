/*
 * Statistics event for the audio language chosen in a book.
 */
package com.base.statistics

class BookAudioLanguageSelected(
        type: String,
        sessionId: String,
        timestamp: String,
        val language: String) : Event(type, sessionId, timestamp)
