/*
 * Statistics event for opening a book. It adds user, optional profile, book, device and app
 * version.
 */
package com.base.statistics

class BookOpened(
        type: String,
        sessionId: String,
        timestamp: String,
        val userId: String,
        val profileId: String?,
        val bookId: String,
        val device: Device,
        val appVersion: String) : Event(type, sessionId, timestamp)
