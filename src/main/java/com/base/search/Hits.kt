/*
 * Holds one search hit whose fields may all be null, and derives a cover URL and audio
 * capabilities from them, treating missing data as absent.
 */
package com.base.search

import com.base.models.bookshelf.Language
import com.base.utilities.AppUtil

data class Hits(
    val id: String?,
    val title: String?,
    val language: Language?,
    val frontCover: String?,
    val url: String?

) {
    // Full URL of the front cover, built from the hit id and cover path
    val frontCoverUrl: String
        get() = AppUtil.getUrl(id ?: "", frontCover ?: "")

    fun hasSound(): Boolean {
        return language?.audio?.isNotEmpty() == true
    }

    fun hasMultipleLanguages(): Boolean {
        // Needs at least two audio languages: two give true, while one, an empty list or a null
        // language gives false.
        return if (language == null) {
            false
        } else {
            if (language.audioLanguages.isNullOrEmpty()) {
                false
            } else {
                language.audioLanguages.size >= 2
            }
        }
    }
}
