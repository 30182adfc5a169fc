/*
 * Downloads the archive of the book held in Cache's bookToShow on a background thread, then
 * unpacks it and reports whether it is on disk. onPreExecute raises Cache's downloading flag and
 * posts a loading event. doInBackground handles each URL by type. An EPUB archive is kept in the
 * "epubs" cache dir, and can be decrypted, extracted and parsed from its OPF file into an EpubBook
 * with audio mappings. A ZIP goes to a temporary file and is decompressed under "unzipped/<id>/".
 * onPostExecute clears the flag, publishes the parsed data to Cache, and marks the book downloaded
 * or removed by whether the expected file exists, posting a DownloadZipEvent.
 */
package com.base.asynctasks

import android.os.AsyncTask
import com.base.RxEventBus
import com.base.RxEventBusType
import com.base.ZalbetecApplication
import com.base.enums.BookFileTypeEnum
import com.base.events.DownloadZipEvent
import com.base.managers.HistoryManager
import com.base.managers.Manager
import com.base.managers.ParseXmlHandler
import com.base.models.Cache
import com.base.models.EpubBook
import com.base.models.bookshelf.Book
import com.base.utilities.AppUtil
import com.base.utilities.DecompressZipUtil
import com.base.utilities.DownloadZipUtil
import com.base.utilities.ExternalStorageUtil
import com.base.utilities.PasswordUtil
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.util.ArrayList
import java.util.HashMap
import java.util.regex.Pattern
import javax.xml.parsers.ParserConfigurationException
import javax.xml.parsers.SAXParser
import javax.xml.parsers.SAXParserFactory
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.exception.ZipException
import org.xml.sax.InputSource
import org.xml.sax.SAXException
import org.xml.sax.XMLReader
import timber.log.Timber

/**
 * fileTypeEnum picks the branch in doInBackground and onPostExecute; shouldUnzip matters only for
 * EPUB. The book and its id are read once here, so later changes to bookToShow do not reach a
 * running task.
 */
open class LoadZipTask(private val fileTypeEnum: BookFileTypeEnum?, private var shouldUnzip: Boolean) : AsyncTask<String, Void, Void?>() {

    private var book: Book?
    private var id: String? = null
    /**
     * Written by parseXML on the background thread and read by onPostExecute; stays null when
     * nothing was unzipped or parsing failed.
     */
    private var data: EpubBook? = null
    /**
     * Set only by unzipFile, holding the decompressor of the last ZIP unpacked.
     */
    private var decomp: DecompressZipUtil? = null

    init {
        id = Cache.sharedInstance().bookToShow?.id
        book = Cache.sharedInstance().bookToShow
    }

    override fun onPreExecute() {
        Cache.sharedInstance().downloadingData = true
        RxEventBus.post(RxEventBusType.Loading(true))
    }

    override fun doInBackground(vararg params: String): Void? {

        // With no book nothing is fetched; onPostExecute still clears the downloading flag before
        // returning.
        book ?: return null

        // Each URL is handled on its own, so a failure in one is logged and the loop moves to the
        // next.
        for (param in params) {
            var url: String? = param
            var savePath: File? = null
            try {
                val applicationContext = ZalbetecApplication.sharedInstance().applicationContext
                // A null fileTypeEnum or any other value falls to the empty branch and does
                // nothing for that URL.
                when (fileTypeEnum) {
                    BookFileTypeEnum.EPUB -> {
                        val rootPathEpub = ExternalStorageUtil.getSDCacheDir(applicationContext, "epubs")
                        // For book id "42" the archive is epub-42.base.zip or epub-42.zip;
                        // onPostExecute and removeEpubFromDownloadedFolder build the same names.
                        savePath = if (book?.shouldUseBaseInDownloadUrl == true) {
                            File("${rootPathEpub.path}/epub-${book?.id}.base.zip")
                        } else {
                            File("${rootPathEpub.path}/epub-${book?.id}.zip")
                        }
                        // hasBookInCache branches on the book's own bookFileTypeEnum, not on this
                        // task's fileTypeEnum; for an EPUB book it just checks that this archive
                        // exists.
                        if (!hasBookInCache(savePath)) {
                            DownloadZipUtil.download(url, savePath, rootPathEpub)
                            Timber.d("Downloaded book with url: $url")
                        }
                        // Runs even when the archive came from the cache, so each unzipping task
                        // extracts and parses it again.
                        if (shouldUnzip) {
                            unzipWithPassword(savePath, rootPathEpub, url)
                            parseXML()
                        }
                    }
                    BookFileTypeEnum.ZIP -> {
                        // For a ZIP book the check looks at every chunk in chunksMap; the null
                        // path is not used.
                        if (!hasBookInCache(null)) {
                            val rootPathTmpDir = ExternalStorageUtil.getSDCacheDir(applicationContext, "tmp")
                            savePath = File(rootPathTmpDir.path + "/temp.zip")
                            val rootPathUnzipDir = ExternalStorageUtil.getSDCacheDir(applicationContext, "unzipped/" + book!!.id + "/")
                            // A URL without "http" is treated as relative and resolved with the
                            // book id; a null URL fails the check and is passed on as is.
                            if (url?.contains("http") == false) {
                                url = AppUtil.getUrl(book!!.id, url)
                            }
                            DownloadZipUtil.download(url, savePath, rootPathTmpDir)
                            Timber.d("Downloaded book with url: $url")
                            unzipFile(savePath!!, rootPathUnzipDir)
                        }
                    }
                    else -> {
                    }
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to download: url: ${e.message}")
            } finally {
                // Only the ZIP temporary file is deleted; the EPUB archive stays so later tasks
                // can find it in the cache.
                if (savePath != null && fileTypeEnum == BookFileTypeEnum.ZIP) {
                    savePath.delete()
                }
            }
        }
        return null
    }

    override fun onPostExecute(result: Void?) {
        // Cleared first: onPreExecute set it whether or not there is a book.
        val cache = Cache.sharedInstance()
        // Cleared first: onPreExecute set it whether or not there is a book.
        cache.downloadingData = false
        book ?: return

        if (fileTypeEnum == BookFileTypeEnum.EPUB) {
            // Overwrites the previous value even with null, so a failed parse clears the book
            // shown.
            Cache.sharedInstance().epubBookToShow = this.data
            // add audio files if available
            data?.let {
                val audios = it.getAudioFiles()
                if (audios?.isNotEmpty() == true) {
                    Cache.sharedInstance().audioFiles = audios
                }
            }
            // Marks the book downloaded when parsing worked or no unzip was asked for;
            // saveDataToCache below may still remove it if the archive is missing.
            if (this.data != null || !shouldUnzip) {
                Cache.sharedInstance().setBookDownloaded(book!!.id, book)
            }

            // Built from a fixed external storage root, not from getSDCacheDir as in
            // doInBackground; the file names match those used there.
            val rootPathEpub = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()
            val savePath = if (book?.shouldUseBaseInDownloadUrl == true) {
                File("$rootPathEpub/epub-${book?.id}.base.zip")
            } else {
                File("$rootPathEpub/epub-${book?.id}.zip")
            }
            val message = if (!savePath.exists()) {
                //set cache as removed
                "Epub: file is missing"
            } else {
                ""
            }
            saveDataToCache(savePath, message)
        } else if (fileTypeEnum == BookFileTypeEnum.ZIP) {
            var filepath: String? = null
            val rootDir = "/storage/emulated/0/" + AppUtil.rootDirectoryUnzipped + book!!.id + "/"
            // Looks up the chunk stored under key 0, e.g. "part1" gives "<root>42/part1" for book
            // 42.
            book!!.chunksMap?.let {
                if (it.isNotEmpty()) {
                    filepath = rootDir + it[0]
                }
            }
            // An empty or absent chunksMap, or no entry under key 0, is reported as a missing
            // file.
            if (filepath == null) {
                saveDataToCache(null, "Zip: path to file is missing")
                return
            }
            val file = File(filepath)
            val message = if (!file.exists()) {
                "Zip: file is missing"
            } else {
                ""
            }
            saveDataToCache(file, message)
        }
    }

    /**
     * The existence of path alone decides the outcome; a null path counts as missing and posts the
     * given message.
     */
    private fun saveDataToCache(path: File?, message: String) {
        book ?: return

        if (path?.exists() == true) {
            Cache.sharedInstance().setBookDownloaded(book!!.id, book)
            Manager.sharedInstance().bus().post(DownloadZipEvent(true, true, ""))
        } else {
            Cache.sharedInstance().removeDownloadedBook(book!!.id, book!!)
            Manager.sharedInstance().bus().post(DownloadZipEvent(true, false, message))
        }
    }

    private fun unzipFile(zipPath: File, unzipPath: File) {
        // The trailing separator is added so the decompressor writes inside unzipPath.
        decomp = DecompressZipUtil(zipPath.path, unzipPath.path + File.separator)
        decomp!!.unzip(".tmp")
    }

    /**
     * Only a valid, encrypted archive is handled; any other archive is left unextracted without an
     * error. The outer archive is unpacked into unzipPath/id/, and then the inner .epub it
     * contains is unpacked into the same folder.
     */
    private fun unzipWithPassword(zipPath: File, unzipPath: File, url: String?) {
        book ?: return
        try {
            val zipFile = ZipFile(zipPath)
            if (zipFile.isValidZipFile && zipFile.isEncrypted) {
                zipFile.setPassword(PasswordUtil.getEpubPassword(book!!.id))

                val filePath = unzipPath.path + File.separator + id + File.separator
                zipFile.extractAll(filePath)

                // The inner file name comes from the URL, not from zipPath:
                // ".../books/epub-42.zip" gives group 1 "epub-42", so "epub-42.epub" is opened.
                val pattern = if (book?.shouldUseBaseInDownloadUrl == true) {
                    Pattern.compile(".+/(.+)\\.base.zip")
                } else {
                    Pattern.compile(".+/(.+)\\.zip")
                }
                val matcher = pattern.matcher(url)
                // If the URL does not match, group(1) throws IllegalStateException, which the
                // general catch below only logs.
                matcher.matches()
                val epubFileName = matcher.group(1) + ".epub"

                val epubFile = ZipFile(filePath + epubFileName)
                epubFile.extractAll(filePath)
            }
        } catch (ze: ZipException) {
            Timber.e(ze)
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    //TODO: WARNING - this may be slow because of checking all files
    private fun hasBookInCache(path: File?): Boolean {
        val rootDir = "/storage/emulated/0/" + AppUtil.rootDirectoryUnzipped
        val book = this.book
        var hasBook = false
        // For a ZIP book every chunk must exist; an empty chunksMap never enters the loop, so the
        // result stays false.
        hasBook = if (book?.bookFileTypeEnum == BookFileTypeEnum.ZIP) {
            // stops at the first chunk that is missing on disk
            for (entry in book!!.chunksMap!!.entries) {
                val filepath = rootDir + book.id + "/" + entry.value
                val file = File(filepath)
                hasBook = file.exists()
                if (!hasBook)
                    break
            }
            hasBook
        } else if (book!!.bookFileTypeEnum == BookFileTypeEnum.EPUB) {
            // EPUB needs the path; the ZIP branch of doInBackground passes null, so it only works
            // there for ZIP books.
            path!!.exists()
        } else {
            false
        }
        Timber.d("hasBookInCache: $hasBook")
        return hasBook
    }

    // returns the epub book
    private fun parseXML(): EpubBook? {
        book ?: return null

        // Reset first so any failure below leaves null for onPostExecute.
        data = null
        try {
            val spf: SAXParserFactory = SAXParserFactory.newInstance()
            spf.isNamespaceAware = true
            val sp: SAXParser = spf.newSAXParser()
            val xr: XMLReader = sp.xmlReader
            val reader = ParseXmlHandler(false)
            xr.contentHandler = reader
            // TODO: put in fileUtils method
            var filename: String? = "package.opf" // first try
            // package.opf is tried first and content.opf second, both under the book's OEBPS
            // folder.
            var opfPath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + id + "/OEBPS/" + "package.opf"
            var file = File(opfPath)
            Timber.e("file: $file")
            Timber.e("file exists: ${file.exists()}")
            if (!file.exists()) { // second try
                opfPath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + id + "/OEBPS/" + "content.opf"
                file = File(opfPath)
                Timber.e("file2: $file")
                Timber.e("file2 exists: ${file.exists()}")
                filename = if (file.exists()) {
                    "content.opf"
                } else {
                    null
                }
            }
            // When neither file exists, the book is removed from the history and, as on a parse
            // failure, its archive is deleted.
            if (filename == null) {
                HistoryManager.get().removeBookFromHistory(book!!)
                Timber.e("MISSING FILE: content.opf or package.opf :(")
                removeEpubFromDownloadedFolder()
                return null
            }
            val filepath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + id + "/OEBPS/" + filename!!
            Timber.e("filePath: $filepath")
            val fInputStream = FileInputStream(filepath)
            // The handler's data is taken right after this parse, because parseAudioFiles later
            // swaps the content handler on the same reader.
            fInputStream.use { xr.parse(InputSource(it)) }
            data = reader.data

            // Audio is parsed from the SMIL files only when the book's audio is not downloadable
            // on its own.
            if (!book!!.isAudioDownloadable) {
                val htmlPageToSmil = filterData()
                // Only SMIL ids that filterData mapped to a file are parsed; the others are
                // skipped silently.
                data!!.getSmilIds()!!.forEach { smilId ->
                    if (htmlPageToSmil.containsKey(smilId)) {
                        val path = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs() + book!!.id + "/" + "OEBPS/" + htmlPageToSmil[smilId]
                        Timber.d("smilId: $smilId")
                        parseAudioFiles(xr, path, smilId)
                    }
                }
            }
            Cache.sharedInstance().setBookDownloaded(book!!.id, book)

        } catch (e: ParserConfigurationException) {
            removeEpubFromDownloadedFolder()
            Timber.e(e, "sax parse error")
        } catch (e: SAXException) {
            removeEpubFromDownloadedFolder()
            Timber.e(e, "sax error")
        } catch (e: FileNotFoundException) {
            removeEpubFromDownloadedFolder()
            Timber.e(e)
        } catch (e: IOException) {
            removeEpubFromDownloadedFolder()
            Timber.e(e, "sax parse io error")
        }
        return data
    }

    /**
     * Deletes the archive under the same names doInBackground used; for base books the audio
     * archive of every audio language is deleted too.
     */
    private fun removeEpubFromDownloadedFolder() {
        book ?: return
        val rootPathEpub = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()
        if (book!!.shouldUseBaseInDownloadUrl) {
            var file = File("$rootPathEpub/epub-${book?.id}.base.zip")
            file.delete()
            for (language in book!!.language!!.audioLanguages!!) {
                file = File(rootPathEpub + book!!.getAudioZipNameFromUrl(language))
                file.delete()
            }
        } else {
            var file = File("$rootPathEpub/epub-${book?.id}.zip")
            file.delete()
        }
    }

    // filter the data
    private fun filterData(): Map<String, String> {
        val filteredMap = HashMap<String, String>()
        val filteredSmilId = ArrayList<String>()
        val dataRaw = data!!.getRawData()
        val dataRawSmil = data!!.getSmilIdsToFilter()
        val pageList = data!!.getPageIds()!!
        pageList.forEach { singleItem ->
            if (dataRaw!!.containsKey(singleItem)) {
                filteredMap[singleItem] = dataRaw[singleItem]!!
            }
            if (dataRawSmil!!.containsKey(singleItem)) {
                // A SMIL id shared by several pages is added once per page, so it can be parsed
                // more than once.
                filteredSmilId.add(dataRawSmil[singleItem]!!)
            }
        }
        data!!.setHtmlPagesToUse(filteredMap)
        data!!.setSmilIds(filteredSmilId)
        // for smil files
        val filteredSmilFileMap = HashMap<String, String>()
        filteredSmilId.forEach { smilId ->
            if (dataRaw!!.containsKey(smilId)) {
                filteredSmilFileMap[smilId] = dataRaw[smilId]!!
            }
        }

        return filteredSmilFileMap
    }

    /**
     * Each call overwrites errorParsingAudio, so after the loop in parseXML the flag reflects only
     * the last SMIL file parsed.
     */
    private fun parseAudioFiles(xr: XMLReader, path: String, smilId: String) {
        // get new data
        try {
            val reader = ParseXmlHandler(true)
            xr.contentHandler = reader
            val fInputStream = FileInputStream(path)
            fInputStream.use { xr.parse(InputSource(it)) }

            val audioFiles = reader.audioFiles
            // When data is null the parsed audio files are dropped.
            data?.addAudioFile(smilId, audioFiles!!)
            Cache.sharedInstance().errorParsingAudio = false
        } catch (e: SAXException) {
            Cache.sharedInstance().errorParsingAudio = true
            Timber.e(e, "Audio sax error")
        } catch (e: IOException) {
            Cache.sharedInstance().errorParsingAudio = true
            Timber.e(e, "Audio sax parse io error")
        }
    }
}
