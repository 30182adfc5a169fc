/*
 * Persists app data in a SnappyDB key-value store under five fixed keys: a raw paginated-shelves
 * response, user data, history, favourites and downloaded books. Each data method opens the
 * database through getDb, does its reads, writes or deletes, and closes it, so no connection is
 * kept between calls. A SnappydbException is logged with Timber and not rethrown, so getters fall
 * back to null (or an empty DownloadedBooks) and writers just skip the write.
 * removeBookFromHistory is built on getHistory and saveHistory, so its read and its write use two
 * separate opens. All methods sit on the companion object, so callers need no instance.
 */
package com.base.helpers

import com.base.ZalbetecApplication
import com.base.models.History
import com.base.models.UserData
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Favourites
import com.base.models.database.CacheObject
import com.base.models.database.DownloadedBooks
import com.snappydb.DB
import com.snappydb.DBFactory
import com.snappydb.SnappydbException
import timber.log.Timber

/**
 * The class body has no instance members; everything runs through the companion object.
 */
class SnappyDBHelper {
    companion object {
        /**
         * Created on the first sharedInstance() call and reused afterwards.
         */
        private var sharedInstance: SnappyDBHelper? = null
        /**
         * Each key names one stored object, and that object's get, save and clear methods all use
         * the same key.
         */
        private val DATABASE_KEY_PAGINATED_SHELVES = "paginatedshelves"
        private val DATABASE_KEY_USERDATA = "userdata"
        private val DATABASE_KEY_HISTORY = "history"
        private val DATABASE_KEY_FAVOURITES = "favourites"
        private val DATABASE_KEY_DOWNLOADED_BOOKS = "downloadedbooks"

        /**
         * Synchronized so the null check and the creation happen together, and concurrent first
         * calls share one instance.
         */
        @Synchronized
        fun sharedInstance() : SnappyDBHelper {
            if (sharedInstance == null) {
                sharedInstance = SnappyDBHelper()
            }

            return sharedInstance as SnappyDBHelper
        }

        /**
         * Opens the default database for the application context; on failure it logs and returns
         * null, and every caller treats null as "skip the work". The caller owns the returned DB
         * and must close it.
         */
        private fun getDb() : DB? {
            var db : DB? = null
            try {
                db = DBFactory.open(ZalbetecApplication.sharedInstance().applicationContext)
            } catch (e: SnappydbException) {
                Timber.e(e)
            }
            return db
        }

        /**
         * Returns the responseString held in the stored CacheObject, or null when the key is
         * missing, the database cannot open or a read fails.
         */
        fun getCachedPaginatedShelves() : String? {
            var cachedResponse : String? = null

            try {
                val db = getDb()
                if (db != null) {
                    try {
                        if (db.exists(DATABASE_KEY_PAGINATED_SHELVES)) {
                            val cacheObject : CacheObject? = db.getObject(DATABASE_KEY_PAGINATED_SHELVES, CacheObject::class.java)

                            if (cacheObject != null) {
                                cachedResponse = cacheObject.responseString
                            }
                        }
                    } finally {
                        // Closed even when the read throws, so the next open finds it closed.
                        db.close()
                    }
                }
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

            return cachedResponse
        }

        /**
         * Wraps the raw response string in a CacheObject so it is stored as an object under its
         * key.
         */
        fun saveCachePaginatedShelves(response : String) {
            try {
                val db = getDb() ?: return
                // The previous entry is removed first, so the key only ever holds the newest
                // response.
                if (db.exists(DATABASE_KEY_PAGINATED_SHELVES))
                    db.del(DATABASE_KEY_PAGINATED_SHELVES)
                
                val cacheObject = CacheObject()
                cacheObject.responseString = response
                db.put(DATABASE_KEY_PAGINATED_SHELVES, cacheObject)

                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        /**
         * Because of the existence check, clearing an absent key is a no-op that only opens and
         * closes the database.
         */
        fun clearCachedPaginatedShelves() {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_PAGINATED_SHELVES))
                    db.del(DATABASE_KEY_PAGINATED_SHELVES)

                db.close()
            } catch (e : SnappydbException) {
                Timber.e(e)
            }
        }

        /**
         * Returns null when no user data has been saved, after clearUserData, or when opening or
         * reading fails.
         */
        fun getUserData() : UserData? {
            var userData : UserData? = null

            try {
                val db = getDb()

                if (db != null) {
                    if (db.exists(DATABASE_KEY_USERDATA))
                        userData = db.getObject(DATABASE_KEY_USERDATA, UserData::class.java)

                    db.close()
                }
            } catch (e : SnappydbException) {
                Timber.e(e)
            }

            return userData
        }

        /**
         * Replaces any stored user data: the old entry is deleted, then the new one is put.
         */
        fun saveUserData(userData: UserData) {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_USERDATA))
                    db.del(DATABASE_KEY_USERDATA)

                db.put(DATABASE_KEY_USERDATA, userData)
                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        fun clearUserData() {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_USERDATA))
                    db.del(DATABASE_KEY_USERDATA)

                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        fun getHistory() : History? {
            var history : History? = null

            try {
                val db = getDb()

                if (db != null) {
                    if (db.exists(DATABASE_KEY_HISTORY))
                        history = db.getObject(DATABASE_KEY_HISTORY, History::class.java)

                    db.close()
                }
            } catch (e : SnappydbException) {
                Timber.e(e)
            }

            return history
        }

        /**
         * Unlike saveUserData, this puts directly without deleting the old entry first.
         */
        fun saveHistory(history: History) {
            try {
                val db = getDb() ?: return
                db.put(DATABASE_KEY_HISTORY, history)
                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        /**
         * Loads history, removes the book found by equality, and saves only if something changed.
         * Example: books [A, B] with B removed saves [A]; removing C writes nothing. A null
         * history or null books list also writes nothing.
         */
        fun removeBookFromHistory(book: Book) {
            val history = getHistory()

            history?.let {
                it.books?.let { books ->
                    if (books.contains(book)) {
                        books.remove(book)
                        it.books = books
                        saveHistory(it)
                    }
                }
            }
        }

        fun clearHistory() {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_HISTORY))
                    db.del(DATABASE_KEY_HISTORY)

                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        /**
         * Returns null when nothing is stored or when opening or reading fails.
         */
        fun getFavourites() : Favourites? {
            var favourites : Favourites? = null

            try {
                val db = getDb()

                if (db != null) {
                    if (db.exists(DATABASE_KEY_FAVOURITES))
                        favourites = db.getObject(DATABASE_KEY_FAVOURITES, Favourites::class.java)

                    db.close()
                }
            } catch (e : SnappydbException) {
                Timber.e(e)
            }

            return favourites
        }


        /**
         * Puts directly under the favourites key, with no delete beforehand.
         */
        fun saveFavourites(favourites: Favourites) {
            try {
                val db = getDb() ?: return
                db.put(DATABASE_KEY_FAVOURITES, favourites)
                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        fun clearFavourites() {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_FAVOURITES))
                    db.del(DATABASE_KEY_FAVOURITES)

                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        /**
         * Never returns null: it starts from an empty DownloadedBooks and only replaces it when
         * the key exists and the read succeeds, so callers see an empty collection on any failure.
         */
        fun getDownloadedBooks() : DownloadedBooks {
            var downloadedBooks : DownloadedBooks = DownloadedBooks()
            try {
                val db = getDb()
                if (db != null) {
                    if (db.exists(DATABASE_KEY_DOWNLOADED_BOOKS))
                        downloadedBooks = db.getObject(DATABASE_KEY_DOWNLOADED_BOOKS, DownloadedBooks::class.java)

                    db.close()
                }
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

            return downloadedBooks
        }

        /**
         * Replaces the stored downloads: any old entry is deleted, then the given object is put.
         */
        fun saveDownloadedBooks(downloadedBooks: DownloadedBooks) {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_DOWNLOADED_BOOKS))
                    db.del(DATABASE_KEY_DOWNLOADED_BOOKS)

                db.put(DATABASE_KEY_DOWNLOADED_BOOKS, downloadedBooks)
                db.close()
            } catch (e: SnappydbException) {
                Timber.e(e)
            }

        }

        /**
         * Removes the downloads entry; afterwards getDownloadedBooks returns a fresh empty object.
         */
        fun clearDownloadedBooks() {
            try {
                val db = getDb() ?: return
                if (db.exists(DATABASE_KEY_DOWNLOADED_BOOKS))
                    db.del(DATABASE_KEY_DOWNLOADED_BOOKS)

                db.close()
            } catch (e : SnappydbException) {
                Timber.e(e)
            }
        }
    }
}
