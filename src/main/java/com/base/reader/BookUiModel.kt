package com.base.reader

/**
 * Reader screen state; only currentPage can be reassigned, and it starts at -1.
 */
data class BookUiModel(
    var currentPage: Int = -1,
    val isLandscape:Boolean = false,
    val title: String = "",
    val pages: List<Page> = emptyList(),
    val languageCode: String = ""
)
