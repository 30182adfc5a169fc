/*
 * Downloads audio zips for the book that Cache holds at construction, and can also extract them
 * and parse their package and SMIL files into an EpubBook. onPreExecute raises the downloading
 * flag. doInBackground then downloads each URL and, when shouldUnzip is set, calls
 * unzipWithPassword and then parseXML, which uses filterData and parseAudioFiles. onPostExecute
 * publishes data to Cache and calls saveDataToCache, which posts a DownloadAudioEvent. Its success
 * flag depends only on whether the zip exists at a fixed storage path. The methods share the book
 * and data fields, and most of them dereference book with !!, so a null bookToShow makes them
 * throw.
 */
package com.base.asynctasks

import android.os.AsyncTask

import com.base.RxEventBus
import com.base.RxEventBusType
import com.base.ZalbetecApplication
import com.base.events.DownloadAudioEvent
import com.base.managers.HistoryManager
import com.base.managers.Manager
import com.base.managers.ParseXmlHandler
import com.base.models.Cache
import com.base.models.EpubBook
import com.base.models.bookshelf.Book
import com.base.utilities.AppUtil
import com.base.utilities.DownloadZipUtil
import com.base.utilities.ExternalStorageUtil
import com.base.utilities.PasswordUtil

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.StringReader

import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParserFactory

import net.lingala.zip4j.core.ZipFile

import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.XMLReader

import timber.log.Timber

/**
 * Downloads each audio zip URL passed to execute() into the epubs SD cache. When shouldUnzip is
 * set, it also extracts the zip and parses its package and SMIL files into data. languageCode
 * picks the zip name and is the language recorded on success.
 */
class LoadAudioZipTask(
        private var shouldUnzip: Boolean,
        private val languageCode: String) : AsyncTask<String, Void, Void>() {

    /**
     * Which book is used is fixed when the task is constructed, so later changes to
     * Cache.bookToShow do not affect a running task.
     */
    private var book: Book? = null
    /**
     * Holds the result of the latest parseXML. With several URLs each parse resets it, so only the
     * last URL's result reaches onPostExecute.
     */
    private var data: EpubBook? = null

    init {
        book = Cache.sharedInstance().bookToShow
    }

    override fun onPreExecute() {
        // Set on the main thread before any background work. onPostExecute clears it whether or
        // not the downloads succeeded.
        Cache.sharedInstance().downloadingData = true
        RxEventBus.post(RxEventBusType.Loading(true))
    }

    override fun doInBackground(vararg params: String): Void? {
        val context = ZalbetecApplication.sharedInstance().applicationContext
        for (url in params) {
            try {
                val path = ExternalStorageUtil.getSDCacheDir(context, "epubs")
                // The file name comes from the book and languageCode, not from url. Every URL in
                // one execute call therefore maps to the same file, and after the first download
                // the later URLs skip downloading.
                val cacheFile = File(path.path + File.separator + book!!.getAudioZipNameFromUrl(languageCode))
                if (!hasBookInCache(cacheFile)) {
                    DownloadZipUtil.download(url, cacheFile, path)
                    Timber.d("Downloaded book with url: $url")
                }
                if (shouldUnzip) {
                    unzipWithPassword(cacheFile, path)
                    parseXML()
                }
            } catch (e: Exception) {
                // A failure for one URL is only logged, and the loop goes on to the next URL.
                Timber.e(e, "Failed to download: url: " + e.message)
            }
        }
        return null
    }

    override fun onPostExecute(aVoid: Void?) {
        Cache.sharedInstance().downloadingData = false
        Cache.sharedInstance().epubBookToShow = data

        // Without unzipping, the book is marked downloaded unconditionally. With unzipping, it is
        // marked only if parseXML left data non-null.
        if (data != null || !shouldUnzip) {
            // Book is downloaded, cache it.
            Cache.sharedInstance().setBookDownloaded(book!!.id, book)
        }

        var message = ""
        // The result is judged by this fixed path, not by cacheFile. The message stays empty when
        // the file exists.
        val audioZipPath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + book!!.getAudioZipNameFromUrl(languageCode)
        val audioZipFile = File(audioZipPath)
        if (!audioZipFile.exists()) {
            message = "Epub Audio: file is missing"
        }

        saveDataToCache(audioZipFile, message)
    }

    /**
     * If the file exists, records languageCode, marks the book downloaded and posts a success
     * event with an empty message. Otherwise it removes the book from the downloaded set and posts
     * a failure event carrying message.
     */
    private fun saveDataToCache(audioZipFile: File?, message: String) {
        if (book == null) return

        if (audioZipFile != null && audioZipFile.exists()) {
            book!!.addDownloadedLanguage(languageCode)
            // Book is downloaded, cache it.
            Cache.sharedInstance().setBookDownloaded(book!!.id, book)
            Manager.sharedInstance().bus()
                    .post(DownloadAudioEvent(true,
                            true,
                            ""))

        } else {
            Cache.sharedInstance().removeDownloadedBook(book!!.id, book!!)
            Manager.sharedInstance().bus()
                    .post(DownloadAudioEvent(true,
                            false,
                            message))
        }
    }

    private fun unzipWithPassword(zip: File, destination: File) {
        if (book == null) return

        try {
            val zipFile = ZipFile(zip)
            // Only zips that are both valid and encrypted get extracted. Others are skipped
            // without logging, and parseXML then finds no package file.
            if (zipFile.isValidZipFile && zipFile.isEncrypted) {
                zipFile.setPassword(PasswordUtil.getEpubPassword(book!!.id))
                // Extracts into <destination>/<bookId>/audio/. parseXML reads from an audio/OEBPS/
                // folder under the book id.
                val folder = destination.path + File.separator + book!!.id + "/audio/"
                zipFile.extractAll(folder)
                // Extract the zip found at the destination path into the same folder
                val pathFile = destination.path + File.separator + book!!.getAudioZipNameFromUrl(languageCode)
                val zipFile2 = ZipFile(pathFile)
                zipFile2.extractAll(folder)
            }
        } catch (e: Exception) {
            // Extraction errors are swallowed, so doInBackground still runs parseXML afterwards.
            Timber.e(e)
        }
    }

    private fun hasBookInCache(file: File): Boolean {
        val exist = file.exists()
        Timber.d("hasBookInCache: $exist")
        return exist
    }

    private fun parseXML() {
        if (book == null) return

        // Reset first so that any early return or caught failure leaves data null.
        data = null

        var fileName: String? = null
        try {
            val factory = SAXParserFactory.newInstance()
            factory.isNamespaceAware = true
            val parser = factory.newSAXParser()
            val xr = parser.xmlReader
            // Do not resolve external entities or DTDs
            xr.setEntityResolver { _, _ -> InputSource(StringReader("")) }
            val handler = ParseXmlHandler(false)
            xr.contentHandler = handler

            val path = "/storage/emulated/0/" +
                    AppUtil.getRootDirectoryEpubs() +
                    book!!.id +
                    "/audio/" +
                    "OEBPS/"

            // Tries package.opf first and falls back to content.opf. If only content.opf exists,
            // fileName becomes "content.opf". If neither exists, it becomes null.
            fileName = "package" + ".opf"
            val file = File(path + fileName)
            Timber.e("file: $file")
            Timber.e("file exists: " + file.exists())
            if (!file.exists()) {
                fileName = "content.opf"
                val file2 = File(path + fileName)
                Timber.e("file2: $file2")
                Timber.e("file2 exists: " + file2.exists())
                if (!file2.exists()) {
                    fileName = null
                }
            }

            // As on a parse failure, the zip is deleted, so onPostExecute reports the failure.
            if (fileName == null) {
                // A book without a package file is dropped from history as well as having its zip
                // deleted.
                HistoryManager.get().removeBookFromHistory(book!!)
                Timber.e("MISSING FILE: content.opf or package.opf :(")
                removeAudioFileFromDownloadedFolder()
                return
            }

            val filePath = path + fileName!!
            Timber.e("filePath: $filePath")

            val fStream = FileInputStream(filePath)
            val input = InputSource(fStream)

            // use closes the stream after parsing, even when the parse throws.
            fStream.use { xr.parse(input) }
            data = handler.data

            // Lets use just files referenced for search, clean the rest
            val filesToUse = filterData()

            for (smilId in data!!.getSmilIds()!!) { // Loop file names in reading order

                if (filesToUse.containsKey(smilId)) {
                    val smilFilePath = "/storage/emulated/0/" +
                            AppUtil.getRootDirectoryEpubs() +
                            book!!.id +
                            "/audio/" +
                            "OEBPS/" +
                            filesToUse[smilId]

                    Timber.d("smilId: $smilId")
                    // The same reader is reused, and parseAudioFiles swaps in its own content
                    // handler for each SMIL file.
                    parseAudioFiles(xr, smilFilePath, smilId)
                }
            }

            Cache.sharedInstance().setBookDownloaded(book!!.id, book)

        } catch (e: ParserConfigurationException) {
            // Parse and IO failures delete the zip, so saveDataToCache later reports a failure
            // when that path matches the checked one.
            removeAudioFileFromDownloadedFolder()
            Timber.e(e, "sax parse error")
        } catch (e: SAXException) {
            removeAudioFileFromDownloadedFolder()
            Timber.e(e, "sax error")
        } catch (e: FileNotFoundException) {
            removeAudioFileFromDownloadedFolder()
            Timber.e(e)
        } catch (e: IOException) {
            removeAudioFileFromDownloadedFolder()
            Timber.e(e, "sax parse io error")
        }
    }

    private fun removeAudioFileFromDownloadedFolder() {
        val path = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + book!!.getAudioZipNameFromUrl(languageCode)
        val audioFileToRemove = File(path)
        audioFileToRemove.delete()
    }

    /**
     * Walks page ids in order and keeps each page's raw entry and its SMIL id. It then maps each
     * kept SMIL id to its file name. For example, pages [p1,p2], raw {p1:a.xhtml, p2:b.xhtml,
     * s1:a.smil} and SMIL map {p1:s1} give html pages {p1:a.xhtml, p2:b.xhtml}, SMIL ids [s1] and
     * the result {s1:a.smil}.
     */
    private fun filterData(): Map<String, String> {
        val filteredData = HashMap<String, String>()
        val audioFileIdsToKeep = ArrayList<String>()
        val originalData = data!!.getRawData()
        val smilIds = data!!.getSmilIdsToFilter()

        for (pageId in data!!.getPageIds()!!) {
            if (originalData!!.containsKey(pageId)) {
                filteredData[pageId] = originalData.getValue(pageId)
            }

            if (smilIds!!.containsKey(pageId)) {
                // A page whose SMIL value is null adds an empty id. That id gets a file name only
                // if the raw data has an empty key.
                audioFileIdsToKeep.add(smilIds[pageId] ?: "")
            }
        }

        data?.setHtmlPagesToUse(filteredData)
        data?.setSmilIds(audioFileIdsToKeep)

        val filteredFileNames = HashMap<String, String>()
        for (smilId in audioFileIdsToKeep) {
            // SMIL ids with no entry in the raw data are left out, so the parse loop skips them.
            if (originalData!!.containsKey(smilId)) {
                filteredFileNames[smilId] = originalData.getValue(smilId)
            }
        }

        return filteredFileNames
    }

    /**
     * Uses a handler built with true, which collects audio files. A SAX or IO failure skips only
     * this SMIL file, so the rest still get parsed. A null smilId throws.
     */
    private fun parseAudioFiles(xr: XMLReader, smilFilePath: String, smilId: String?) {
        try {
            val handler = ParseXmlHandler(true)
            xr.contentHandler = handler
            val fStream = FileInputStream(smilFilePath)
            val input = InputSource(fStream)

            fStream.use { xr.parse(input) }
            val smilAudioFiles = handler.audioFiles
            data!!.addAudioFile(smilId!!, smilAudioFiles!!)
        } catch (e: SAXException) {
            Timber.e(e, "Audio sax error")
        } catch (e: IOException) {
            Timber.e(e, "Audio sax parse io error")
        }
    }
}
