/*
 * Holds app-wide session, settings and storage helpers that read and write the Cache singleton and
 * shared preferences. A login is valid while the user token is non-empty and a stored expiry,
 * pushed 30 days ahead by setDateWhenUserWasLastOnline, lies in the future; once it passes,
 * isUserLoggedIn logs the user out. Book removal builds a file path per book type, deletes it
 * through the recursive deleteDirectory, and only then drops the book from the cache.
 * checkForDownloadedBooksInMemory rebuilds that cache from folder contents when it is empty. The
 * sound and page-flip choice is stored as an integer preference.
 */
package com.base.managers

import com.base.ZalbetecApplication
import com.base.enums.BookFileTypeEnum
import com.base.enums.GAActionEnum
import com.base.enums.SoundAndPageFlipStateEnum
import com.base.models.Cache
import com.base.models.bookshelf.Book
import com.base.utilities.AppUtil
import com.base.utilities.DateUtils
import com.base.utilities.SharedPreferenceUtil
import com.squareup.otto.Bus

import java.io.File

import org.joda.time.DateTime

class Manager : FetchManager() {
    fun bus(): Bus {
        return FetchManager.bus
    }

    fun isUserLoggedIn(): Boolean {
        val userData = Cache.sharedInstance().userData
        val userToken = userData?.userToken
        // Both a null and an empty token count as logged out, without touching the stored expiry.
        if (userToken != null && !userToken.isEmpty()) {
            // The preference holds an expiry moment, not the last visit; when unset it defaults to
            // 0, the epoch, which is already past, so an existing token is logged out.
            val dateTimeWhenUserIsNoLongerLoggedIn = DateTime(dateWhenUserWasLastOnline)
            return if (dateTimeWhenUserIsNoLongerLoggedIn.isAfterNow()) {
                true
            } else {
                // Expired sessions are cleared here as a side effect, so a plain status check can
                // log the user out.
                logoutUser(null)
                false
            }
        } else {
            return false
        }
    }

    val shouldChooseProfile: Boolean
        get() {
            val userData = Cache.sharedInstance().userData
            val scopes = userData?.scopes
            // True only for a non-empty scope list, a live connection and no TEACHER or STUDENT
            // scope; a list holding one other scope while connected gives true, and adding STUDENT
            // to it gives false.
            return scopes != null
                    && !scopes.isEmpty()
                    && AppUtil.isConnected()
                    && !scopes.contains("TEACHER")
                    && !scopes.contains("STUDENT")
        }

    private val dateWhenUserWasLastOnline: Long?
        get() = SharedPreferenceUtil.sharedInstance(ZalbetecApplication.sharedInstance().getApplicationContext()).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_DATE_LAST_ONLINE, 0.toLong())

    val stateForSoundAndPageFlip: SoundAndPageFlipStateEnum get() {
        // Falls back to 2 when nothing was saved; the integer is mapped back to the enum through
        // its companion valueOf.
        val soundAndPageFlipStateEnumValue = SharedPreferenceUtil.sharedInstance(ZalbetecApplication.sharedInstance().getApplicationContext()).getPreference(SharedPreferenceUtil.SHARED_PREFERENCES_SOUND_PAGE_FLIP_STATE, 2)
        return SoundAndPageFlipStateEnum.Companion.valueOf(soundAndPageFlipStateEnumValue)
    }

    /**
     * Normally the user should stay logged in for 30 days from when he last logged in in the app.
     */
    fun setDateWhenUserWasLastOnline() {
        val dateTimeUserWasLastOnline = DateTime.now()
        // The analytics event goes out once, until the cache flag is reset.
        if (!Cache.sharedInstance().hasSentAnalyticsForLastLogin) {
            val dateUserWasLastLoggedInAnalyticsString = "Date: " + DateUtils.getDateWithFormatYearMonthDayHourMinute(dateTimeUserWasLastOnline.getMillis())
            TrackingManager.sharedInstance().sendGAEvent(GAActionEnum.USER_LAST_LOGGED_IN, dateUserWasLastLoggedInAnalyticsString)
            Cache.sharedInstance().hasSentAnalyticsForLastLogin = true
        }

        // This is the expiry read by isUserLoggedIn: a call at time T saves T plus 30 days, so the
        // session stays valid for 30 days after the latest call.
        val dateTimeWhenUserShouldStayLoggedIn = dateTimeUserWasLastOnline.plusDays(30)
        SharedPreferenceUtil.sharedInstance(ZalbetecApplication.sharedInstance().getApplicationContext()).setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_DATE_LAST_ONLINE, dateTimeWhenUserShouldStayLoggedIn.getMillis(), true)
    }

    fun isBookFavourite(book: Book): Boolean {
        val favourites = Cache.sharedInstance().getFavourites()
        // Membership relies on Book equality; a null or empty list means not a favourite.
        return !(favourites == null || favourites.isEmpty()) && favourites.contains(book)
    }

    fun deleteDirectory(path: File, clearCache: Boolean): Boolean {
        val result: Boolean
        if (path.exists()) {
            // listFiles returns null for a plain file, so this method also deletes single files
            // such as zips.
            val files = path.listFiles()
            if (files != null) {
                for (i in files.indices) {
                    if (files[i].isDirectory()) {
                        deleteDirectory(files[i], clearCache)
                    } else {
                        files[i].delete()
                    }
                }
            }
            // The result reflects only the top path; if a nested file fails to delete, the
            // directory stays non-empty and this delete returns false.
            result = path.delete()
        } else {
            // A missing path counts as already deleted.
            result = true
        }
        // Recursive calls pass the flag on, so the cache fields are cleared once per subdirectory
        // and whatever the delete result.
        if (clearCache) {
            Cache.sharedInstance().bookToShow = null
            Cache.sharedInstance().epubBookToShow = null
            Cache.sharedInstance().audioFiles = null
        }
        return result
    }

    fun deleteBook(book: Book): Boolean {
        val bookPath: String
        if (book.bookFileTypeEnum === BookFileTypeEnum.EPUB) {
            val rootDirectoryPath = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()

            if (book.shouldUseBaseInDownloadUrl) {
                // For example id 42 gives root + "/epub-42.base.zip".
                bookPath = rootDirectoryPath + "/epub-" + book.id + ".base.zip"

                /** Delete each of the different sound zips.  */
                val downloadedLanguages = book.downloadedLanguages
                // Audio zip names are appended to the root path exactly as the book returns them,
                // and each is removed with deleteDirectory, ignoring its result.
                if (downloadedLanguages != null && !downloadedLanguages.isEmpty()) {
                    for (languageCode in downloadedLanguages) {
                        val folderName = rootDirectoryPath + book.getAudioZipNameFromUrl(languageCode)
                        val file = File(folderName)
                        deleteDirectory(file, false)
                    }
                }

            } else {
                bookPath = rootDirectoryPath + "/epub-" + book.id + ".zip"
            }

        } else {
            val rootDirectoryPath = "/storage/emulated/0/" + AppUtil.rootDirectoryUnzipped
            // Other book types live in an unzipped folder named by id, e.g. root + "/42/".
            bookPath = rootDirectoryPath + "/" + book.id + "/"
        }
        val bookIsDeleted = deleteDirectory(File(bookPath), false)
        // The cache entry is kept when deletion fails, so the book still shows as downloaded.
        if (bookIsDeleted) {
            Cache.sharedInstance().removeDownloadedBook(book.id, book)
        }
        return bookIsDeleted
    }

    fun checkForDownloadedBooksInMemory() {
        val downloadedBooksCache = Cache.sharedInstance().getDownloadedBooks()
        val downloadedBooks = downloadedBooksCache?.downloadedBooks ?: ArrayList()

        // Rebuilding from disk runs only when the cache lists no downloaded books; a non-empty
        // cache is left as is.
        if (downloadedBooks.isEmpty()) {
            val path = "/storage/emulated/0/" + AppUtil.getRootDirectoryEpubs()
            val epubsDirectory = File(path)

            if (epubsDirectory.exists()) {
                val files = epubsDirectory.listFiles()
                if (files != null) {
                    for (f in files) {
                        // File names hold no slash, so the split leaves the whole name in
                        // parts[0]; stripping the markers then turns "epub-42.base.zip" into "42".
                        val parts = f.name.split("/epub-".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        val id = parts[0].replace("epub-", "").replace(".base", "").replace(".zip", "")
                        if (id.isNotEmpty()) {
                            // A null book registers only the id.
                            Cache.sharedInstance().setBookDownloaded(id, null)
                        }
                    }
                }
            }

            val pathUnzipped = "/storage/emulated/0/" + AppUtil.rootDirectoryUnzipped
            val pathUnzippedBook = File(pathUnzipped)

            if (pathUnzippedBook.exists()) {
                val files = pathUnzippedBook.listFiles()
                if (files != null) {
                    for (f in files) {
                        if (f.name.isNotEmpty()) {
                            // Each entry name in the unzipped folder is taken directly as a book
                            // id.
                            Cache.sharedInstance().setBookDownloaded(f.name, null)
                        }
                    }
                }
            }
        }
    }

    fun saveStateForSoundAndPageFlip(state: SoundAndPageFlipStateEnum) {
        SharedPreferenceUtil.sharedInstance(ZalbetecApplication.sharedInstance().getApplicationContext()).setPreference(SharedPreferenceUtil.SHARED_PREFERENCES_SOUND_PAGE_FLIP_STATE, state.value, true)
        // Only turning sound off is tracked; other states are just saved.
        if (state == SoundAndPageFlipStateEnum.SOUND_DISABLED) {
            TrackingManager.sharedInstance().sendBookAudioTurnedOff()
        }
    }

    companion object {

        /** Returns the unique instance of this class.  */
        fun sharedInstance(): Manager {
            // Returns the instance owned by the application object rather than creating one.
            return ZalbetecApplication.sharedInstance().manager
        }
    }

}
