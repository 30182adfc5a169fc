/*
 * Holds the app's shared session state in one instance, which the application object owns and
 * sharedInstance returns. Most members are synchronized on that instance. User data, favourites
 * and download state are loaded from SnappyDB through SnappyDBHelper and written back when they
 * change. Search results, events, pending shelf changes and the flags stay in memory only.
 * Download state is kept as two lists in DownloadedBooks, one of book ids and one of offline Book
 * objects, and the download methods update and save both together.
 */
package com.base.models

import com.base.ZalbetecApplication
import com.base.helpers.SnappyDBHelper
import com.base.managers.Manager
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Favourites
import com.base.models.bookshelf.Shelf
import com.base.models.classroom.Classroom
import com.base.models.database.DownloadedBooks
import com.base.search.SearchResponse
import com.base.statistics.Event
import com.base.utilities.AppUtil

import java.io.File

class Cache
{
    // Nothing is held in memory: each read goes to storage, and setPaginatedStartToCache writes
    // the value.
    val cachedPaginatedStart: String?
        @Synchronized get() = SnappyDBHelper.getCachedPaginatedShelves()

    // Starts null, and addShelfToBeAdded creates the list on the first add, so readers must handle
    // null.
    var usersShelfsToBeAdded: MutableList<Shelf>? = null
        @Synchronized get

    var usersShelfsToBeRemoved: MutableList<Shelf>? = null
        @Synchronized get

    var userData: UserData? = null
        // Loads lazily from storage on the first read. If storage has nothing, the load is tried
        // again on each later read.
        @Synchronized get() {
            if (field == null) {
                field = SnappyDBHelper.getUserData()
            }
            return field
        }
        // Private setter, so callers change user data only through saveUserData and clearUserData,
        // which keep memory and storage in step.
        @Synchronized private set

    var didResetOfHistory: Boolean = false
        // The JvmName annotations give Java callers didResetOfHistory(), and likewise for the
        // other renamed flags below.
        @Synchronized @JvmName("didResetOfHistory") get
        @Synchronized set

    private var eventList: MutableList<Event> = ArrayList()
        @Synchronized get
        @Synchronized set

    // Returns the live list rather than a copy, so changes made by callers show up in this Cache.
    @Synchronized
    fun getEventList(): MutableList<Event> = eventList

    var searchResults: MutableList<SearchResponse> = ArrayList()
        @Synchronized get
        @Synchronized set

    var bookIdToOpen: String? = null
        @Synchronized get
        @Synchronized set

    var bookToShow: Book? = null
        @Synchronized get
        @Synchronized set

    var epubBookToShow: EpubBook? = null
        @Synchronized get
        @Synchronized set

    var errorParsingAudio: Boolean = false
        @Synchronized get
        @Synchronized set

    // Null until loaded. clearAllPersistentData sets it back to null so that the next
    // getDownloadedBooks reloads it from storage.
    private var downloadedBooks: DownloadedBooks? = null

    private var favourites: Favourites? = null

    // Role and Classroom
    var classroom: Classroom? = null
        @Synchronized get
        @Synchronized set

    var hasSentAnalyticsForLastLogin: Boolean = false
        @Synchronized @JvmName("hasSentAnalyticsForLastLogin") get
        @Synchronized set

    var downloadingData: Boolean = false
        @Synchronized get
        @Synchronized set

    val offlineBooks: ArrayList<Book>?
        @Synchronized get() {
            val downloadedBooks = getDownloadedBooks() ?: return null
            return downloadedBooks.offlineBooks
        }

    var recommendedBooks: ArrayList<Book>? = null
        @Synchronized get
        @Synchronized set

    var wasHistoryUpdated: Boolean = false
        @Synchronized @JvmName("wasHistoryUpdated") get
        @Synchronized @JvmName("setHistoryUpdated") set

    var audioFiles: Map<String, List<AudioFileInfo>>? = null
        @Synchronized set
        // Readers never get null: a null value, whether initial or assigned, is replaced by an
        // empty HashMap on read.
        @Synchronized get() {
            if (field == null) {
                field = HashMap()
            }
            return field
        }

    init {
        this.favourites = SnappyDBHelper.getFavourites()
        this.downloadedBooks = SnappyDBHelper.getDownloadedBooks()
    }

    @Synchronized
    fun saveUserData(userData: UserData) {
        // Storage is written before the in-memory copy is replaced.
        SnappyDBHelper.saveUserData(userData)
        this.userData = userData
    }

    @Synchronized
    fun clearUserData() {
        userData = null
        SnappyDBHelper.clearUserData()
    }


    @Synchronized
    fun getFavourites(): ArrayList<Book>? {
        // Re-reads storage on each call. It returns an empty list when no Favourites is stored,
        // but may return null books from a stored one.
        favourites = SnappyDBHelper.getFavourites()
        return if (favourites == null) {
            ArrayList()
        } else this.favourites!!.books
    }

    @Synchronized
    fun setFavourites(favouriteBooks: ArrayList<Book>?) {
        // Reloads the stored Favourites so that only its books are replaced before it is saved
        // again.
        favourites = SnappyDBHelper.getFavourites()
        if (this.favourites == null) {
            this.favourites = Favourites()
        }
        this.favourites!!.books = favouriteBooks
        SnappyDBHelper.saveFavourites(this.favourites!!)
    }

    @Synchronized
    fun clearAllPersistentData(): Boolean {
        // User data is left untouched here; only favourites, history, paginated shelves and
        // downloads are cleared.
        this.favourites = null
        downloadedBooks = null
        SnappyDBHelper.clearHistory()
        SnappyDBHelper.clearCachedPaginatedShelves()
        SnappyDBHelper.clearDownloadedBooks()
        val epubPathname = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()
        val unzippedPathname = "/storage/emulated/0/" + AppUtil.rootDirectoryUnzipped
        val epubDir = File("$epubPathname/")
        val unzippedDir = File("$unzippedPathname/")
        // Both deletions run before their results are combined, so a failure in the first does not
        // skip the second. The method returns true only if both report success.
        val epubCleared = Manager.sharedInstance().deleteDirectory(epubDir, true)
        val unzippedCleared = Manager.sharedInstance().deleteDirectory(unzippedDir, true)

        return epubCleared && unzippedCleared
    }

    @Synchronized
    fun addShelfToBeAdded(shelfToBeAdded: Shelf?) {
        if (shelfToBeAdded == null) return
        if (this.usersShelfsToBeAdded == null) {
            this.usersShelfsToBeAdded = ArrayList()
        }
        this.usersShelfsToBeAdded!!.add(shelfToBeAdded)
    }

    @Synchronized
    fun addShelfToBeRemoved(shelfToBeRemoved: Shelf?) {
        if (shelfToBeRemoved == null) return
        if (this.usersShelfsToBeRemoved == null) {
            this.usersShelfsToBeRemoved = ArrayList()
        }
        this.usersShelfsToBeRemoved!!.add(shelfToBeRemoved)
    }

    ///////
    // Paginated start
    ///////

    @Synchronized
    fun setPaginatedStartToCache(response: String) {
        SnappyDBHelper.saveCachePaginatedShelves(response)
    }

    @Synchronized
    fun isBookDownloaded(bookId: String): Boolean {
        // Checks only the id list. isBookSavedInDatabase also requires a matching Book among the
        // offline books.
        return downloadedBooks != null && !downloadedBooks!!.downloadedBooks!!.isEmpty() && downloadedBooks!!.downloadedBooks!!.contains(bookId)
    }

    @Synchronized
    fun isBookSavedInDatabase(bookId: String): Boolean {
        if (this.downloadedBooks != null && !downloadedBooks!!.downloadedBooks!!.isEmpty() && downloadedBooks!!.downloadedBooks!!.contains(bookId)) {
            if (this.offlineBooks != null && !offlineBooks!!.isEmpty()) {
                for (book in offlineBooks!!) {
                    if (book != null && bookId == book.id) {
                        return true
                    }
                }
            }
        }

        return false
    }

    // Downloaded books
    @Synchronized
    fun getDownloadedBooks(): DownloadedBooks? {
        if (downloadedBooks == null) {
            downloadedBooks = SnappyDBHelper.getDownloadedBooks()
        }
        return downloadedBooks
    }

    @Synchronized
    fun setBookDownloaded(bookId: String, book: Book?) {
        // Returns early only when both the id and the Book record exist. An id without its Book
        // falls through so the Book can be added.
        if (isBookSavedInDatabase(bookId)) {
            return
        }
        this.downloadedBooks = getDownloadedBooks()
        val downloadedBooksIds = this.downloadedBooks!!.downloadedBooks
        // Keeps ids unique, so calling this twice does not duplicate an entry.
        if (!downloadedBooksIds!!.contains(bookId)) {
            downloadedBooksIds.add(bookId)
        }
        // With a null book the id is added only to the in-memory list, and nothing is saved.
        if (book == null) return
        var shouldSaveBook = true
        val offlineBooks = this.offlineBooks
        // Compares by id, so a second Book object for the same id is not added.
        for (offlineBook in offlineBooks!!) {
            if (bookId == offlineBook.id) {
                shouldSaveBook = false
            }
        }

        if (shouldSaveBook) {
            offlineBooks.add(book)
        }

        // Clear empty books
        val emptyBooks = ArrayList<Book>()
        // Drops entries that are null or have an empty id before saving.
        for (offlineBook in offlineBooks) {
            if (offlineBook == null || offlineBook.id.isEmpty()) {
                emptyBooks.add(offlineBook)
            }
        }
        offlineBooks.removeAll(emptyBooks)

        // Saves a new DownloadedBooks that holds the same id and offline lists kept in memory.
        val downloadedBooksToSave = DownloadedBooks()
        downloadedBooksToSave.downloadedBooks = this.downloadedBooks!!.downloadedBooks
        downloadedBooksToSave.offlineBooks = offlineBooks
        SnappyDBHelper.saveDownloadedBooks(downloadedBooksToSave)
    }

    @Synchronized
    fun removeDownloadedBook(bookId: String, book: Book) {
        // isBookDownloaded also covers the case where downloadedBooks is still null.
        if (!isBookDownloaded(bookId)) return

        val downloadedBooksIds = this.downloadedBooks!!.downloadedBooks
        downloadedBooksIds!!.remove(bookId)
        val downloadedOfflineBooks = this.downloadedBooks!!.offlineBooks
        // The offline entry is removed by object equality with book, not by matching bookId.
        downloadedOfflineBooks!!.remove(book)

        val downloadedBooksToSave = DownloadedBooks()
        downloadedBooksToSave.downloadedBooks = this.downloadedBooks!!.downloadedBooks
        downloadedBooksToSave.offlineBooks = downloadedOfflineBooks
        SnappyDBHelper.saveDownloadedBooks(downloadedBooksToSave)
    }

    // Does a linear search of the classroom's students. It returns null when there is no
    // classroom, no students or no match.
    fun getStudentNameById(id: String): String? {
        if (this.classroom == null) return null

        val students = classroom!!.students
        if (students == null || students.isEmpty()) {
            return null
        }

        for (student in students) {
            if (student.id == id) {
                return student.name
            }
        }
        return null
    }

    @Synchronized
    fun addSearchHit(searchResponse: SearchResponse?) {
        if (searchResponse == null) return
        searchResults.add(searchResponse)
    }

    companion object {

        /**
         * Every caller gets the single Cache owned by the application, so all of them synchronize
         * on the same lock.
         */
        fun sharedInstance(): Cache {
            return ZalbetecApplication.sharedInstance().cache
        }
    }
}
