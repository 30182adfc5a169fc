/*
 * Maps each book event kind to a fixed string identifier, read back through getType. Every string
 * here ends in a -v1 suffix.
 */
package com.base.statistics

enum class Type(private val type: String) {
    BOOK_OPEN("book-opened-v1"),
    BOOK_PAGE_TURNED("book-page-turned-v1"),
    BOOK_PAGE_SOUGHT("book-page-sought-v1"),
    BOOK_AUDIO_LANGUAGE_SELECTED("book-audio-language-selected-v1"),
    BOOK_AUDIO_TURNED_OFF("book-audio-turned-off-v1"),
    BOOK_AUDIO_RATE_SET("book-audio-rate-set-v1"),
    BOOK_CLOSED("book-closed-v1");

    fun getType(): String = type
}
