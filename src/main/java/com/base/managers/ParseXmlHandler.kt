/*
 * Parses EPUB XML with SAX in one of two modes fixed at construction. In package mode it records
 * each manifest item's id, href and media-overlay reference into an EpubBook, and each spine
 * itemref as a page id. In audio mode it builds AudioFileInfo entries: a text element sets the
 * word id, an audio element sets the path and clip times, and the close of each audio element
 * appends the entry and starts a fresh one.
 */
package com.base.managers

import com.base.models.AudioFileInfo
import com.base.models.EpubBook
import com.base.toTimeInMilliSeconds

import org.xml.sax.Attributes
import org.xml.sax.SAXException
import org.xml.sax.helpers.DefaultHandler

import timber.log.Timber

class ParseXmlHandler(private val isAudioFile: Boolean) : DefaultHandler() {
    var data: EpubBook? = null
    /**
     * Accumulates fields across the text and audio elements of one entry until endElement stores
     * it.
     */
    private var audioFileInfo = AudioFileInfo()
    var audioFiles: MutableList<AudioFileInfo>? = ArrayList()
        private set

    @Throws(SAXException::class)
    override fun startDocument() {
        // Each parse starts from a fresh EpubBook or list, so reusing the handler drops earlier
        // results.
        if (!isAudioFile) {
            data = EpubBook()
        } else {
            audioFiles = ArrayList()
        }

    }

    override fun startElement(namespaceURI: String, localName: String,
                              qName: String, atts: Attributes) {
        // Elements are matched on localName, which SAX fills only when namespace processing is on.
        if (isAudioFile) {

            val src = atts.getValue("src")

            if (localName == "text") {
                // Keeps the fragment after '#', e.g. "page.xhtml#w12" gives "w12"; the src must
                // contain a '#'.
                audioFileInfo.wordId = src.split("#")[1]
                Timber.d("Word ID: " + audioFileInfo.wordId)
            }

            if (localName == "audio") {
                val location = src.replace("../", "")

                val clipBegin = atts.getValue("clipBegin")
                val clipEnd = atts.getValue("clipEnd")

                audioFileInfo.pathName = location

                if (clipBegin != null && !clipBegin.isEmpty()) {
                    audioFileInfo.clipBegin = clipBegin.toTimeInMilliSeconds()
                }

                if (clipEnd != null && !clipEnd.isEmpty()) {
                    audioFileInfo.clipEnd = clipEnd.toTimeInMilliSeconds()
                }
            }
        } else {
            if (localName == "item") {
                val id = atts.getValue("id")
                val path = atts.getValue("href")
                val smilId = atts.getValue("media-overlay")
                if (data != null) {
                    data!!.addRawData(id, path)
                }

                if (data != null) {
                    // A missing media-overlay is stored as an empty string.
                    data!!.addSmilIdToFilter(id, if (smilId != null) smilId else "")
                }

            } else if (localName == "itemref") {
                val idrefId = atts.getValue("idref")
                if (data == null) throw NullPointerException()
                data!!.addPageId(idrefId)
            }
        }
    }

    override fun endElement(uri: String, localName: String, qName: String) {
        super.endElement(uri, localName, qName)
        if (localName == "audio") {
            if (audioFiles != null) {
                // The stored object is replaced right after, so entries never share state.
                audioFiles!!.add(audioFileInfo)
            }

            audioFileInfo = AudioFileInfo()
        }
    }

    override fun endDocument() {}

}
