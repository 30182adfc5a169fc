/*
 * Holds the parsed parts of an EPUB book: page and SMIL id lists, plus string-keyed maps of raw
 * data, HTML pages, audio file lists and SMIL ids to filter. Add methods create their collection
 * on first use, and the maps they create are LinkedHashMaps that keep insertion order. Set methods
 * swap in a whole collection.
 */
package com.base.models

data class EpubBook(
    private var pageIds: MutableList<String>? = null,
    private var smilIds: MutableList<String>? = null,
    private var rawData: MutableMap<String, String>? = null,
    private var htmlPages: MutableMap<String, String>? = null,
    private var audioFiles: MutableMap<String, List<AudioFileInfo>>? = null,
    private var smilIdsToFilter : MutableMap<String, String>? = null,
    var audioFileInfos: List<AudioFileInfo>? = null
) {
    /**
     * Creates the list on first call, so despite the nullable type the result is never null.
     */
    fun getPageIds(): List<String>? {
        if (pageIds == null) {
            pageIds = ArrayList()
        }
        return pageIds
    }
    fun addPageId(pageId: String) {
        if (pageIds == null) {
            pageIds = ArrayList()
        }
        pageIds!!.add(pageId)
    }
    fun getSmilIds(): List<String>? {
        return smilIds
    }
    /**
     * Empties the old list in place before swapping, so a list obtained earlier from getSmilIds
     * turns empty too.
     */
    fun setSmilIds(smilIdsToUse: MutableList<String>?) {
        smilIds?.clear()
        smilIds = smilIdsToUse
    }
    fun getRawData(): Map<String, String>? {
        return rawData
    }

    fun addRawData(key: String, value: String) {
        if (rawData == null) {
            rawData = LinkedHashMap()
        }
        rawData?.put(key, value)
    }

    /**
     * Unlike the other getters, returns an empty map rather than null when nothing was set.
     */
    fun getHtmlPages(): Map<String, String> {
        return htmlPages ?: mapOf()
    }

    fun setHtmlPagesToUse(htmlPagesToUse: MutableMap<String, String>) {
        htmlPages?.clear()
        htmlPages = htmlPagesToUse
    }
    fun getAudioFiles(): Map<String, List<AudioFileInfo>>? {
        return audioFiles
    }

    fun addAudioFile(key: String, value: List<AudioFileInfo>) {
        if (audioFiles == null) {
            audioFiles = LinkedHashMap()
        }
        audioFiles?.put(key, value)
    }

    fun setAudioFiles(audioFilesToUse: MutableMap<String, List<AudioFileInfo>>) {
        audioFiles?.clear()
        audioFiles = audioFilesToUse
    }

    fun getSmilIdsToFilter(): Map<String, String>? {
        return smilIdsToFilter
    }

    /**
     * Replaces the map without clearing the previous one, unlike setSmilIds, setHtmlPagesToUse and
     * setAudioFiles.
     */
    fun setSmilIdsToFilter(smilIdsToFilter: MutableMap<String, String>) {
        this.smilIdsToFilter = smilIdsToFilter
    }

    fun addSmilIdToFilter(key: String, value: String) {
        if (smilIdsToFilter == null) {
            smilIdsToFilter = LinkedHashMap()
        }
        smilIdsToFilter?.put(key, value)
    }
}
