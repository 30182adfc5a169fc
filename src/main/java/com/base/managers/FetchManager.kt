/*
 * Wraps the app's REST endpoints. Most public methods read the user token from Cache, enqueue a
 * Retrofit call, and let a callback class or an anonymous Callback turn the reply into a Bus event
 * or a cache update. Each instance builds two Retrofit clients, one on BuildConfig.URL_BASE_API
 * and one on URL_BASE, and both deliver callbacks on the Android main thread. Paged and load
 * requests are deduplicated through a set of operation keys that is filled before enqueueing and
 * cleared in every response or failure path. Favorites are kept in Cache, updated optimistically,
 * and reverted if the server toggle fails.
 */
package com.base.managers

import androidx.appcompat.app.AppCompatActivity

import com.base.BuildConfig
import com.base.R
import com.base.asynctasks.LoadZipTask
import com.base.asynctasks.ParseResponseFromCacheTask
import com.base.asynctasks.ParseResponseToCacheTask
import com.base.enums.BookFileTypeEnum
import com.base.enums.GAActionEnum
import com.base.enums.GetOfflineBooksEvent
import com.base.events.BooksFilterEvent
import com.base.events.FavoriteUpdatedEvent
import com.base.events.ShelfAddedEvent
import com.base.events.ShelfLoadedEvent
import com.base.events.ShelvesEvent
import com.base.events.ShelvesLoadedEvent
import com.base.events.TagEvent
import com.base.interfaces.FetchAPI
import com.base.models.Cache
import com.base.models.StudentLogin
import com.base.models.UserLoginDataToSend
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.models.bookshelf.ShelfWrapper
import com.base.models.database.DownloadedBooks
import com.base.profiles.ChooseProfileBody
import com.base.profiles.Profile
import com.base.profiles.ProfileBody
import com.base.profiles.ProfileStudentBody
import com.base.resetpassword.ResetPasswordBody
import com.base.search.SearchBody
import com.base.statistics.Event
import com.base.utilities.AppUtil
import com.base.utilities.ModelUtil
import com.base.utilities.ZalbetecToast
import com.squareup.otto.Bus

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

import io.reactivex.android.schedulers.AndroidSchedulers

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import timber.log.Timber

/**
 * Every instance builds its own two Retrofit clients and its own set of operation keys when
 * constructed, while the bus is shared by all instances through the companion object.
 */
abstract class FetchManager {

    /**
     * Client for BuildConfig.URL_BASE_API, used by connectStudentProfile, firstSearch, search,
     * getRecommendedBooks and sendStatisticsEvent; the declaration order builds the adapter before
     * fetchBaseAPI reads it.
     */
    private val restBaseAdapter: Retrofit = createRestAdapter(BuildConfig.URL_BASE_API)
    private val fetchBaseAPI: FetchAPI = restBaseAdapter.create(FetchAPI::class.java)
    /**
     * Client for BuildConfig.URL_BASE, used by every other request in this class.
     */
    private val restAdapter: Retrofit = createRestAdapter(BuildConfig.URL_BASE)
    private val fetchAPI: FetchAPI = restAdapter.create(FetchAPI::class.java)

    /**
     * Used by the protected toggleFavorite: onFavorites is called on success, and onError is
     * called when the toggle fails, which the public toggleFavorite uses to revert its local
     * change.
     */
    interface FavoriteCallback {
        fun onFavorites(favorites: List<Book>?)
        fun onError()
    }

    /**
     * Keys of requests currently in flight. A method adds its key before enqueueing and each
     * callback path removes it, so a second call with the same key is dropped until the first
     * finishes. Callbacks run on the main thread, so the set is touched there as long as the
     * public methods are also called from it.
     */
    private val operations = HashSet<String>()

    private fun createRestAdapter(url: String): Retrofit {
        // BASIC logs the request line and the response status with timing, but not headers or
        // bodies.
        val logging: HttpLoggingInterceptor = HttpLoggingInterceptor()

        //Set the Log level
        logging.level = HttpLoggingInterceptor.Level.BASIC
        val httpClient: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .build()

        // The callback executor hands every Retrofit callback to the Android main thread through
        // RxAndroid, so the Callback bodies below post to the bus and touch Cache on that thread.
        // The RxJava 2 adapter lets FetchAPI methods return RxJava types as well as Call, and Gson
        // parses JSON bodies.
        return Retrofit.Builder()
            .client(httpClient)
            .baseUrl(url)
            .callbackExecutor(Executor { AndroidSchedulers.mainThread().scheduleDirect(it) })
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    fun loginUser(username: String, password: String) {
        // Only the username is trimmed, and the same trimmed value is passed to the callback; the
        // password is sent as typed.
        val user = UserLoginDataToSend(username.trim(), password)
        fetchAPI.loginUser(user).enqueue(LoginUserCallback(username.trim()))
    }

    fun resetPassword(email: String) {
        val body = ResetPasswordBody(email)
        fetchAPI.resetPassword(body).enqueue(ResetPasswordCallback())
    }

    fun logoutUser(activity: AppCompatActivity?) {
        // The token is read before clearUserData runs, and the logout request is not awaited, so
        // local data is cleared whatever the server replies. This needs a logged-in user, because
        // a null userData or token throws here.
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.logoutUser(token).enqueue(LogoutUserCallback())
        Cache.sharedInstance().clearUserData()
        // With no activity, the data is still cleared but the app is not restarted.
        activity ?: return
        AppUtil.restartApp(activity)
    }

    fun studentLogin(classroomCode: String, studentId: String, scopes: List<String>) {
        val student = StudentLogin(classroomCode, studentId, scopes)
        fetchAPI.studentLogin(student).enqueue(StudentLoginCallback(studentId))
    }

    fun createProfile(name: String, year: Int) {
        // Like most requests below, this one needs a logged-in user: the !! on userData and
        // userToken throws NullPointerException before anything is sent if either is missing.
        val token = Cache.sharedInstance().userData!!.userToken!!
        val body = ProfileBody(name, year)
        fetchAPI.createProfile(body, token).enqueue(CreateProfileCallback())
    }

    fun getProfiles() {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getProfiles(token).enqueue(GetProfilesCallback())
    }

    fun chooseProfile(profile: Profile) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        // A profile without an id throws here, before any request is made.
        val profileId = profile.id!!
        val body = ChooseProfileBody(profileId)
        // The token is passed in two argument positions of FetchAPI.chooseProfile, and the
        // selected Profile goes to the callback.
        fetchAPI.chooseProfile(body, token, token).enqueue(ChooseProfileCallback(profile))
    }

    fun editProfile(profileId: String, name: String, year: Int) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        val body = ProfileBody(name, year)
        fetchAPI.editProfile(body, profileId, token).enqueue(EditProfileCallback())
    }

    fun deleteProfile(profileId: String) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.deleteProfile(profileId, token).enqueue(DeleteProfileCallback(profileId))
    }

    fun connectStudentProfile(profileId: String, studentId: String) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        val body = ProfileStudentBody(studentId)
        // Sent through the base API client rather than fetchAPI.
        fetchBaseAPI.connectStudentProfile(body, profileId, token).enqueue(ConnectStudentProfileCallback())
    }

    fun getUserInfo() {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getUserInfo(token).enqueue(GetUserInfoCallback())
    }

    fun getTeacherInfo() {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getTeacherInfo(token).enqueue(GetTeacherInfoCallback())
    }

    fun getClassroom(classroomCode: String) {
        fetchAPI.getClassroom(classroomCode).enqueue(GetClassroomCallback())
    }

    /**
     * Loads one page of the start screen. For example, offset 40 gives the key "shelves:40", and a
     * second call for 40 while the first is pending returns at once. When offline, the cached
     * first page is used instead of the network.
     */
    fun getPaginatedStart(offset: Int) {
        val key: String = getKeyPaginatedShelfs(offset)
        if (isKeyInOperation(key)) {
            return
        }
        // The key is set before the connectivity check because setOfflineData clears it again.
        setKeyInOperation(key, true)
        if (!AppUtil.isConnected()) {
            setOfflineData(key, offset)
            return
        }
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getClientStart(token, offset).enqueue(object : Callback<ArrayList<Shelf>> {
            override fun onResponse(call: Call<ArrayList<Shelf>>, response: Response<ArrayList<Shelf>>) {
                setKeyInOperation(key, false)
                val shelves: ArrayList<Shelf>? = response.body()
                // Merges the favorite shelf's books into the cached favorites before listeners see
                // the page; a null body is ignored there.
                updateFavorite(shelves)
                if (shelves == null) {
                    // A reply without a body, such as one with an error status, posts a failed
                    // event carrying the raw HTTP message.
                    bus.post(ShelvesLoadedEvent(null, false, false, offset, response.raw().message()))
                    return
                }
                bus.post(ShelvesLoadedEvent(shelves, false, true, offset))
                Manager.sharedInstance().setDateWhenUserWasLastOnline()
                // Only the first page is cached, matching setOfflineData, which only restores
                // offset 0.
                if (offset == 0) {
                    try {
                        // get() blocks this main-thread callback until the background task has
                        // serialized the shelves; a null or empty result leaves the earlier cache
                        // in place.
                        val result = ParseResponseToCacheTask(shelves).execute().get()
                        if (!result.isNullOrEmpty()) {
                            Cache.sharedInstance().setPaginatedStartToCache(result)
                        }
                    } catch (e: InterruptedException) {
                        Timber.e(e)
                    } catch (e: ExecutionException) {
                        Timber.e(e)
                    }

                }
            }

            override fun onFailure(call: Call<ArrayList<Shelf>>, t: Throwable) {
                // A network failure falls back to the cache, and that path also clears the key.
                setOfflineData(key,offset)
            }
        })
    }

    /**
     * Clears the in-flight key. For offset 0 it posts the shelves parsed from the cached first
     * page with the offline flag set, or a failed offline event if the cache is empty or parses to
     * nothing. For any other offset no event is posted.
     */
    private fun setOfflineData(key: String, offset: Int) {
        setKeyInOperation(key, false)
        if (offset == 0) {
            val cachedResponse: String? = Cache.sharedInstance().cachedPaginatedStart
            if (!cachedResponse.isNullOrEmpty()) {
                try {
                    // get() waits for the parse task. An interruption or a task exception is only
                    // logged, so no event is posted in that case.
                    val jsonShelves: ArrayList<Shelf>? = ParseResponseFromCacheTask().execute(cachedResponse).get() as ArrayList<Shelf>?
                    if (!jsonShelves.isNullOrEmpty()) {
                        updateFavorite(jsonShelves)
                        bus.post(ShelvesLoadedEvent(jsonShelves, true, true, offset))
                    } else {
                        bus.post(ShelvesLoadedEvent(null, true, false, offset))
                    }

                } catch (e: InterruptedException) {
                    Timber.e(e)
                } catch (e: ExecutionException) {
                    Timber.e(e)
                }

            } else {
                bus.post(ShelvesLoadedEvent(null, true, false, offset))
            }
        }
    }

    private fun getKeyPaginatedShelfs(offset: Int): String {
        return KEY_PAGINATED_SHELFS + offset
    }

    fun getPaginatedShelf(type: String, id: String, offset: Int) {
        // An empty type or the "downloaded" type makes no request and posts nothing.
        if (type.isEmpty()) {
            return
        }
        if (type == "downloaded") {
            return
        }
        // For example, type "author", id "7" and offset 20 give the key "shelf:author:7:20".
        val key: String = getKeyPaginatedShelf(type, id, offset)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getShelf(type, id, token, offset).enqueue(object : Callback<Shelf> {
            override fun onResponse(call: Call<Shelf>, response: Response<Shelf>) {
                setKeyInOperation(key, false)
                val shelf: Shelf? = response.body()
                updateFavorite(shelf)
                // On a response the event carries the body's id, which is null when there is no
                // body, while a failure carries the requested id.
                bus.post(ShelfLoadedEvent(shelf?.id, shelf, true))
            }

            override fun onFailure(call: Call<Shelf>, t: Throwable) {
                setKeyInOperation(key, false)
                bus.post(ShelfLoadedEvent(id, null, false))
            }
        })
    }

    fun firstSearch(text: String) {
        val body = SearchBody(text)
        val token = Cache.sharedInstance().userData!!.userToken!!
        // Fetches the first page of 20 results from the base API; later pages go through search
        // with a cursor.
        fetchBaseAPI.firstSearch(body, 20, token).enqueue(FirstSearchCallback(text))
    }

    fun search(text: String, cursor: String? = null) {
        // Without a cursor nothing is requested, so calling search with its default null cursor
        // does nothing.
        if (cursor.isNullOrEmpty()) {
            return
        }
        val body = SearchBody(text)
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchBaseAPI.search(body, 20, cursor, token).enqueue(SearchCallback(text))
    }

    fun getBooksWithTag(tag: String, offset: Int) {
        // For example, tag "space" at offset 10 gives the key "load:space:10".
        val key = getLoadKey(tag, offset)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.booksWithTag(tag, token, offset).enqueue(object : Callback<ArrayList<Book>> {
            override fun onResponse(call: Call<ArrayList<Book>>, response: Response<ArrayList<Book>>) {
                setKeyInOperation(key, false)
                // Success follows the HTTP status here, so an error status posts false along with
                // whatever body was parsed.
                bus.post(TagEvent(tag, offset, response.isSuccessful, response.body()))
            }

            override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
                setKeyInOperation(key, false)
                bus.post(TagEvent(tag, offset, false, null))
            }
        })
    }


    fun getBooksByFilter(type: String, value: String, offset: Int) {
        // Type and value are joined without a separator, so type "genre" and value "kids" at
        // offset 0 give "load:genrekids:0".
        val key: String = getLoadKey(type + value, offset)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.booksWithFilter(type, value, token, offset).enqueue(object: Callback<ArrayList<Book>>{
            override fun onResponse(call: Call<ArrayList<Book>>, response: Response<ArrayList<Book>>) {
                setKeyInOperation(key, false)
                val books: ArrayList<Book>? = response.body()
                // Any received response posts success true, even with an error status and a null
                // book list.
                bus.post(BooksFilterEvent(type, value, offset, true, books))
            }

            override fun onFailure(call: Call<ArrayList<Book>>, t: Throwable) {
                setKeyInOperation(key, false)
                bus.post(BooksFilterEvent(type, value, offset, false, null))
            }
        })
    }

    fun getShelves() {
        // getStudentShelves uses this same key, so while either request is pending a call to the
        // other is dropped.
        val key: String = getLoadKey(KEY_SHELVES, 0)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getShelves(token).enqueue(object : Callback<ShelfWrapper> {
            override fun onResponse(call: Call<ShelfWrapper>, response: Response<ShelfWrapper>) {
                setKeyInOperation(key, false)
                val wrapper: ShelfWrapper? = response.body()
                val shelves: ArrayList<Shelf>? = wrapper?.list
                // A missing body or list posts a null list, the same as a failure does.
                if (shelves != null) {
                    for (shelf: Shelf in shelves) {
                        shelf.setIsUsers()
                    }
                }
                bus.post(ShelvesEvent(shelves))
            }

            override fun onFailure(call: Call<ShelfWrapper>, t: Throwable) {
                setKeyInOperation(key, false)
                bus.post(ShelvesEvent(null))
            }
        })
    }

    fun getStudentShelves(classroomCode: String) {
        val key: String = getLoadKey(KEY_SHELVES, 0)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getStudentShelves(classroomCode, token).enqueue(object : Callback<ShelfWrapper> {
            override fun onResponse(call: Call<ShelfWrapper>, response: Response<ShelfWrapper>) {
                setKeyInOperation(key, false)
                // A reply without a body or list (an error status) posts null, as onFailure does.
                val shelves: ArrayList<Shelf>? = response.body()?.list
                if (shelves == null) {
                    bus.post(ShelvesEvent(null))
                    return
                }
                for (shelf: Shelf in shelves) {
                    shelf.setIsUsers()
                }
                bus.post(ShelvesEvent(shelves))
            }

            override fun onFailure(call: Call<ShelfWrapper>, t: Throwable) {
                setKeyInOperation(key, false)
                bus.post(ShelvesEvent(null))
            }
        })
    }


    fun addBookToShelf(shelf: Shelf?, book: Book?) {
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        // The shelf, its id and the book must all be non-null, or !! throws before the request;
        // inside addShelf's response handler such a throw is caught and sent to its onFailure.
        fetchAPI.addBookToShelf(shelf?.id!!, book!!.id, token).enqueue(AddBookToShelfCallback(shelf, book))
    }

    fun removeBookFromShelf(shelfId: String, bookId: String) {
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.removeBookFromShelf(shelfId, bookId, token).enqueue(RemoveBookFromShelfCallback(bookId, shelfId))
    }

    @JvmOverloads
    fun addShelf(name: String, book: Book? = null) {
        // For example, the name "Summer" gives the key "load:Summer:0", so starting the same name
        // twice at once sends one request.
        val key = getLoadKey(name, 0)
        if (isKeyInOperation(key)) {
            return
        }
        setKeyInOperation(key, true)
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.addShelf(name, token).enqueue(object : Callback<ShelfWrapper?> {
            override fun onResponse(call: Call<ShelfWrapper?>, response: Response<ShelfWrapper?>) {
                setKeyInOperation(key, false)
                try {
                    // The reply holds the whole shelf list, and the new shelf is picked out of it
                    // by name. A missing body throws here and, like any exception in this block,
                    // ends in onFailure.
                    val shelves: ArrayList<Shelf>? = response.body()!!.list
                    val shelf: Shelf? = ModelUtil.findShelf(name, shelves)
                    // If findShelf finds no match, the success event still posts a null shelf. If
                    // a book was given, addBookToShelf then throws, and onFailure runs after that
                    // success event has been posted.
                    shelf?.setIsUsers()
                    bus.post(ShelfAddedEvent(null, shelf, true))
                    // With a book, the new shelf gets that book at once; without one, the shelf is
                    // handed to Cache.addShelfToBeAdded.
                    if (book != null) {
                        addBookToShelf(shelf, book)
                    } else {
                        Cache.sharedInstance().addShelfToBeAdded(shelf)
                    }
                } catch (e: Exception) {
                    onFailure(call, e)
                }
            }

            override fun onFailure(call: Call<ShelfWrapper?>, t: Throwable) {
                setKeyInOperation(key, false)
                // Shows an error toast in addition to posting a failed event with the requested
                // name.
                ZalbetecToast.showError(R.string.creating_shelf_error)
                bus.post(ShelfAddedEvent(name, null, false))
            }
        })
    }

    fun removeShelf(shelf: Shelf) {
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.removeShelf(shelf.id!!, token).enqueue(RemoveShelfCallback(shelf))
    }

    fun getFavorites() {
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getFavorites(token).enqueue(GetFavoritesCallback())
    }

    /**
     * The public toggleFavorite(book) wraps this overload with optimistic local handling.
     */
    protected fun toggleFavorite(book: Book, callback: FavoriteCallback) {
        val token: String = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.toggleFavorite(book.id, token).enqueue(ToggleFavoriteCallback(callback))
    }

    //region Operation Keys
    private fun getKeyPaginatedShelf(type: String, id: String, offset: Int): String {
        return KEY_PAGINATED_SHELF + type + ":" + id + ":" + offset
    }

    private fun getLoadKey(text: String, offset: Int): String {
        return KEY_LOAD + text + ":" + offset
    }

    /**
     * Adding a key that is already present, or removing one that is absent, has no effect, because
     * the set holds each key once.
     */
    private fun setKeyInOperation(key: String, value: Boolean) {
        if (value) {
            operations.add(key)
        } else {
            operations.remove(key)
        }
    }

    private fun isKeyInOperation(key: String): Boolean {
        return operations.contains(key)
    }
    //endregion

    //region Local Favorite Handling
    fun toggleFavorite(book: Book) {
        // The local favorite state is flipped before the request, so the cached list reflects the
        // change at once.
        toggleLocalFavoriteData(book)
        toggleFavorite(book, object : FavoriteCallback {
            override fun onFavorites(favorites: List<Book>?) {
                bus.post(FavoriteUpdatedEvent(true, book))
            }

            override fun onError() {
                // Flipping again reverts the optimistic change, because toggleLocalFavoriteData
                // picks its direction from the current state.
                toggleLocalFavoriteData(book)
                bus.post(FavoriteUpdatedEvent(false, null))
            }
        })
    }

    private fun toggleLocalFavoriteData(book: Book) {
        var currentBooks: ArrayList<Book>? = Cache.sharedInstance().getFavourites()
        // The direction comes from Manager.isBookFavourite, and each branch also sends a tracking
        // event with the book id. Removal relies on Book equality. If the cached list is null,
        // nothing is added or removed and that null is passed back to setFavourites.
        if (Manager.sharedInstance().isBookFavourite(book)) {
            currentBooks?.remove(book)
            TrackingManager.sharedInstance()
                .sendGAEvent(GAActionEnum.REMOVE_FROM_FAVOURITE, "Book: " + book.id)
        } else {
            currentBooks?.add(book)
            TrackingManager.sharedInstance()
                .sendGAEvent(GAActionEnum.ADD_TO_FAVOURITE, "Book: " + book.id)
        }
        Cache.sharedInstance().setFavourites(currentBooks)
    }

    private fun updateFavorite(shelves: List<Shelf>?) {
        // Only the first shelf flagged as favorite is merged; any others are ignored.
        val shelf: Shelf? = shelves?.firstOrNull { it.isFavorite }
        if (shelf != null) {
            updateFavorite(shelf)
        }
    }

    private fun updateFavorite(shelf: Shelf?) {
        if (shelf == null) {
            return
        }
        // Adds each book of a favorite shelf that the cached list does not already contain, judged
        // by Book equality; none are removed. For example, cached [A, B] and shelf [B, C] store
        // [A, B, C]. When the shelf has books, the cached list must be non-null or !! throws.
        if (shelf.isFavorite) {
            val currentBooks = Cache.sharedInstance().getFavourites()
            val newBooks = shelf.books
            newBooks ?: return
            for (book: Book in newBooks) {
                if (!currentBooks!!.contains(book)) {
                    currentBooks.add(book)
                }
            }
            Cache.sharedInstance().setFavourites(currentBooks)
        }
    }
    //endregion

    //region Books
    fun downloadBook(book: Book?, downloadedChunksCounter: Int, shouldUnzip: Boolean): LoadZipTask {
        // Picks the URLs the zip task downloads, starts the task at once and returns the running
        // task. ZIP books are fetched in two steps: counter 0 takes the first chunk and counter 1
        // takes the rest, so chunks [a, b, c] with counter 1 give [b, c].
        val loadZipTask = LoadZipTask(book?.bookFileTypeEnum, shouldUnzip)
        val urls = ArrayList<String>()
        val downloadedFiles = ArrayList<String>()
        if (book?.chunks != null) {
            urls.addAll(book.chunks!!)
        }
        if (book?.bookFileTypeEnum != null) {
            when (book.bookFileTypeEnum) {
                BookFileTypeEnum.ZIP -> {
                    // Counter 0 needs at least one chunk, since urls[0] throws on an empty list.
                    // Any counter other than 0 or 1 downloads nothing.
                    if (downloadedChunksCounter == 0) {
                        downloadedFiles.add(urls[0])
                    } else if (downloadedChunksCounter == 1) {
                        for (i in 1..urls.size - 1) {
                            downloadedFiles.add(i - 1, urls[i])
                        }
                    }
                }
                BookFileTypeEnum.EPUB -> {
                    // EPUB uses the single book URL unless that URL is null, empty or the text
                    // "null"; in those cases it falls back to all chunks.
                    if(book.getUrl().isNullOrEmpty() || book.getUrl() == "null") {
                        if (book.chunks != null) {
                            downloadedFiles.addAll(book.chunks!!)
                        }
                    }
                    else {
                        downloadedFiles.add(book.getUrl()!!)
                    }
                }
                else -> {
                }
            }
        }
        // With no matching type and no URLs, the task is still executed, with no arguments.
        loadZipTask.execute(*downloadedFiles.toTypedArray())
        return loadZipTask
    }
    //endregion

    //region Offline
    fun getBookById(bookId: String) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getBookById(bookId, token).enqueue(GetBookByIdCallback(bookId))
    }

    /**
     * Posts a failed event when there is no downloaded-books record or no ids. Offline, it makes
     * no request and reports success only when the record has an offline book list.
     */
    fun getBookById(bookIds: ArrayList<String>?) {
        val downloadedBooksDb: DownloadedBooks? = Cache.sharedInstance().getDownloadedBooks()
        if (downloadedBooksDb == null || bookIds.isNullOrEmpty()) {
            bus.post(GetOfflineBooksEvent(false, false, ""))
            return
        }
        if (!AppUtil.isConnected()) {
            if (downloadedBooksDb.offlineBooks != null) {
                bus.post(GetOfflineBooksEvent(true, true, ""))
            } else {
                bus.post(GetOfflineBooksEvent(false, false, ""))
            }
            return
        }
        val token = Cache.sharedInstance().userData!!.userToken!!
        val listOfBooksFromServer = ArrayList<Book>()
        val failedBookIds = ArrayList<String>()
        for (bookId in bookIds) {
            // One request per id. All callbacks share the same result lists and the full id list;
            // the one that answers last posts the result.
            fetchAPI.getBookById(bookId, token).enqueue(GetBookByIdOfflineCallback(listOfBooksFromServer, failedBookIds, bookId, bookIds))
        }
    }
    //endregion

    fun getRecommendedBooks(bookId: String) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchBaseAPI.getRecommendedBooks(bookId, token).enqueue(GetRecommendedBooksCallback())
    }

    //region Categories
    fun getCategories(offset: Int) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getCategories(token, offset).enqueue(GetCategoriesCallback())
    }

    fun getCategoryDetails(categoryId: String) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getCategoryDetails(categoryId, token).enqueue(GetCategoryDetailsCallback())
    }
    //endregion

    fun getLicence() {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchAPI.getLicence(token).enqueue(GetLicenceCallback())
    }

    /**
     * The event list is also handed to the callback.
     */
    fun sendStatisticsEvent(eventList: List<Event>) {
        val token = Cache.sharedInstance().userData!!.userToken!!
        fetchBaseAPI.sendStatisticsEvent(eventList, token).enqueue(SendStatisticsEventCallback(eventList))
    }

    /**
     * Operation key prefixes; KEY_SHELVES is used as the text part of a load key, giving
     * "load:shelves:0".
     */
    companion object {
        private const val KEY_PAGINATED_SHELF = "shelf:"
        private const val KEY_PAGINATED_SHELFS = "shelves:"
        private const val KEY_LOAD = "load:"
        private const val KEY_SHELVES = "shelves"
        /**
         * Created on first access to bus and then shared by all FetchManager instances; the getter
         * takes no lock.
         */
        private var busInstance: Bus? = null
        val bus: Bus
            get() {
                if (busInstance == null) {
                    busInstance = Bus()
                }
                return busInstance!!
            }
    }


}
