/*
 * Declares the HTTP endpoints the app calls as a Retrofit service interface. Retrofit builds each
 * request from the method's path, query, body and header annotations, and returns an unstarted
 * Call that the caller must execute or enqueue. The login and password-reset calls carry only a
 * body. Most other calls send the session id as a query parameter named sessionId, whatever the
 * Kotlin parameter is called. JSON bodies and replies are mapped to the model types by the
 * converter the Retrofit instance is built with. Every method sends the same fixed Content-Type,
 * Accept and User-Agent headers.
 */
package com.base.interfaces

import com.base.licence.Licence
import com.base.models.Category
import com.base.models.StudentLogin
import com.base.models.TeacherData
import com.base.models.UserData
import com.base.models.UserLoginDataToSend
import com.base.models.bookshelf.Book
import com.base.models.bookshelf.Shelf
import com.base.models.bookshelf.ShelfWrapper
import com.base.models.classroom.Classroom
import com.base.profiles.ChooseProfileBody
import com.base.profiles.Profile
import com.base.profiles.ProfileBody
import com.base.profiles.ProfileResponse
import com.base.profiles.ProfileStudentBody
import com.base.resetpassword.ResetPasswordBody
import com.base.search.SearchBody
import com.base.search.SearchResponse
import com.base.statistics.Event

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Every path starts with a slash, so Retrofit resolves it against the host of the base URL and
 * drops any path the base URL carries.
 */
interface FetchAPI {

    /**
     * Posts UserLoginDataToSend as JSON and parses the reply as UserData. studentLogin below does
     * the same with a StudentLogin body and sends no session id.
     */
    @POST("/user/login")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun loginUser(
            @Body user: UserLoginDataToSend
    ): Call<UserData>

    /**
     * Here the session id travels in the path, not as a query parameter. With Call<Void>, any
     * response body is discarded rather than parsed.
     */
    @GET("/user/logout/{sessionId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun logoutUser(@Path("sessionId") sessionId: String): Call<Void>

    @POST("/student/login")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun studentLogin(
        @Body user: StudentLogin
    ): Call<UserData>

    /**
     * Posts a ResetPasswordBody with no session id, and the reply body is not read.
     */
    @POST("/user/password/reset")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun resetPassword(
            @Body body: ResetPasswordBody
    ) : Call<Void>

    /**
     * filter and value each fill exactly one path segment. Retrofit percent-encodes them, so a
     * value containing a slash cannot add segments. offset is passed through unchanged for paging,
     * and its meaning is up to the server.
     */
    @GET("/client/{filter}/{value}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun booksWithFilter(
            @Path("filter") filter: String,
            @Path("value") value: String,
            @Query("sessionId") sessionId: String,
            @Query("offset") offset: Int
    ): Call<ArrayList<Book>>

    /**
     * Uses the same offset paging as booksWithFilter, keyed by a single tag segment.
     */
    @GET("/tags/books/{tag}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun booksWithTag(
            @Path("tag") tag: String,
            @Query("sessionId") sessionId: String,
            @Query("offset") offset: Int
    ): Call<ArrayList<Book>>

    /**
     * Returns a paginated list of Shelf objects. The userToken argument goes out as the sessionId
     * query parameter.
     */
    @GET("/client/paginated")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getClientStart(@Query("sessionId") userToken: String, @Query("offset") offset: Int): Call<ArrayList<Shelf>>

    /**
     * Two overloads share this path. The second adds a lang query parameter, so the caller decides
     * whether the server receives a language at all.
     */
    @GET("/books/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getBookById(@Path("bookId") bookId: String, @Query("sessionId") sessionId: String): Call<Book>

    @GET("/books/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getBookById(
            @Path("bookId") bookId: String,
            @Query("sessionId") sessionId: String,
            @Query("lang") lang: String
    ): Call<Book>

    @GET("/favorites/all")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getFavorites(@Query("sessionId") sessionId: String): Call<ArrayList<Book>>

    /**
     * A GET that hits the toggle endpoint for bookId and parses the reply as a Shelf. Calling it
     * twice sends two separate toggles.
     */
    @GET("/favorites/toggle/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun toggleFavorite(@Path("bookId") bookId: String, @Query("sessionId") sessionId: String): Call<Shelf>

    @GET("/categories")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getCategories(@Query("sessionId") sessionId: String, @Query("offset") offset: Int): Call<ArrayList<Category>>

    @GET("/categories/{categoryId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getCategoryDetails(@Path("categoryId") categoryId: String, @Query("sessionId") sessionId: String): Call<Category>

    /**
     * All of the bookshelf calls below return a ShelfWrapper except removeShelf, which returns a
     * String. That means the Retrofit instance needs a converter able to produce a String.
     */
    @GET("/bookshelf/all")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getShelves(@Query("sessionId") sessionId: String): Call<ShelfWrapper>

    /**
     * The shelf name becomes a single percent-encoded path segment. Spaces or slashes in the name
     * are escaped rather than splitting the path.
     */
    @GET("/bookshelf/add/{name}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun addShelf(@Path("name") name: String, @Query("sessionId") sessionId: String): Call<ShelfWrapper>

    @GET("/bookshelf/delete/{shelfId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun removeShelf(@Path("shelfId") shelfId: String, @Query("sessionId") sessionId: String): Call<String>

    /**
     * Adding and removing a book differ only by the delete segment. Both are GETs and both are
     * parsed as a ShelfWrapper.
     */
    @GET("/bookshelf/{shelfId}/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun addBookToShelf(
            @Path("shelfId") shelfId: String,
            @Path("bookId") bookId: String,
            @Query("sessionId") sessionId: String
    ): Call<ShelfWrapper>

    @GET("/bookshelf/delete/{shelfId}/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun removeBookFromShelf(
            @Path("shelfId") shelfId: String,
            @Path("bookId") bookId: String,
            @Query("sessionId") sessionId: String
    ): Call<ShelfWrapper>

    @GET("/recommended/{bookId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getRecommendedBooks(@Path("bookId") bookId: String, @Query("sessionId") sessionId: String): Call<ArrayList<Book>>

    /**
     * type and id fill two path segments and offset pages the result. The reply is a single Shelf,
     * not a list.
     */
    @GET("/client/shelf/{type}/{id}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getShelf(@Path("type") type: String, @Path("id") id: String, @Query("sessionId") sessionId: String,
                 @Query("offset") offset: Int): Call<Shelf>

    /**
     * This call and getTeacherInfo identify the caller only through sessionId and differ only in
     * their result type.
     */
    @GET("/users/me")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getUserInfo(@Query("sessionId") sessionId: String): Call<UserData>

    @GET("/teachers/me")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getTeacherInfo(@Query("sessionId") sessionId: String): Call<TeacherData>

    /**
     * Looks up a classroom by its code alone, sending no session id. getStudentShelves takes the
     * same code and adds a session id.
     */
    @GET("/classrooms/{code}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getClassroom(@Path("code") code: String): Call<Classroom>

    @GET("/classrooms/{classroomCode}/student")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getStudentShelves(@Path("classroomCode") classroomCode: String, @Query("sessionId") sessionId: String): Call<ShelfWrapper>

    /**
     * getLicence and getProfiles take only the session id. getProfiles names it userToken but
     * still sends it as sessionId.
     */
    @GET("/license")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getLicence(
        @Query("sessionId") sessionId: String
    ): Call<Licence>

    @GET("/profiles")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun getProfiles(
            @Query("sessionId") userToken: String
    ): Call<ArrayList<Profile>>

    /**
     * The session id is sent twice: in the path, naming the session to patch, and again from
     * userToken as the sessionId query parameter. These are independent parameters, so the caller
     * must supply both.
     */
    @PATCH("/sessions/{sessionId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun chooseProfile(
            @Body body: ChooseProfileBody,
            @Path("sessionId") sessionId: String,
            @Query("sessionId") userToken: String
    ): Call<UserData>

    /**
     * Posts a ProfileStudentBody under the connections of profileId, and no reply body is read.
     */
    @POST("/profiles/{profileId}/connections")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun connectStudentProfile(
            @Body body: ProfileStudentBody,
            @Path("profileId") profileId: String,
            @Query("sessionId") userToken: String
    ): Call<Void>

    /**
     * createProfile and editProfile both send a ProfileBody. Only createProfile parses a reply
     * (ProfileResponse), while editProfile patches an existing profileId and discards the body.
     */
    @POST("/profiles")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun createProfile(
            @Body body: ProfileBody,
            @Query("sessionId") userToken: String
    ): Call<ProfileResponse>

    @PATCH("/profiles/{profileId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun editProfile(
        @Body body: ProfileBody,
        @Path("profileId") profileId: String,
        @Query("sessionId") userToken: String
    ): Call<Void>

    @DELETE("/profiles/{profileId}")
    @Headers(
            "Content-Type: application/json",
            "Accept: application/json",
            "User-Agent: Pagewise-Android"
    )
    fun deleteProfile(
            @Path("profileId") profileId: String,
            @Query("sessionId") userToken: String
    ): Call<Void>

    /**
     * firstSearch and search post to the same endpoint, and search adds the page[after] cursor for
     * later pages. encoded = true keeps the brackets in page[size] and page[after] literal instead
     * of percent-encoding them. It also sends the cursor exactly as given, so the cursor must
     * already be URL-safe. For example, size 20 yields ?page[size]=20&sessionId=..., with query
     * parameters in declaration order.
     */
    @POST("/search/books")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun firstSearch(
        @Body body: SearchBody,
        @Query(value = "page[size]", encoded = true) size: Int,
        @Query("sessionId") sessionId: String
    ): Call<SearchResponse>

    @POST("/search/books")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun search(
        @Body body: SearchBody,
        @Query(value = "page[size]", encoded = true) size: Int,
        @Query(value = "page[after]", encoded = true) cursor: String,
        @Query("sessionId") sessionId: String
    ): Call<SearchResponse>

    @POST("/session-service/event-stream")
    @Headers(
        "Content-Type: application/json",
        "Accept: application/json",
        "User-Agent: Pagewise-Android"
    )
    fun sendStatisticsEvent(
        @Body body: List<@JvmSuppressWildcards Event>,
        @Query("sessionId") sessionId: String
    ): Call<Void>

}
