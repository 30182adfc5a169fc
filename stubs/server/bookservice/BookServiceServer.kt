/*
 * Stand-in for the book service, which can't be had here (see README, "stubs/"). One HTTP server on
 * 127.0.0.1 answers every path of com.base.interfaces.FetchAPI with the JSON of the models that
 * FetchAPI names, and serves the files the app downloads: covers, category images, QR images and
 * each book's archives. Its state is loaded from stubs/bookservice/data.json and changed by the
 * calls; the archives are built on first request from the small files in stubs/bookservice/epub.
 */
package bookservice

import com.base.utilities.PasswordUtil
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import net.lingala.zip4j.core.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.util.Zip4jConstants
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * URL layout (one port, see [setSystemProperties]):
 * - `/` — both Retrofit bases (URL_BASE and URL_BASE_API). Every FetchAPI path is absolute, so
 *   Retrofit drops any path of a base URL; the two clients share one interface, hence one set of
 *   paths.
 * - `/cdn/books/` — URL_DOWNLOAD: `<id>/pages/<name>` (covers, page images, ZIP chunks) and
 *   `<id>/<id>.zip`, `<id>.base.zip`, `<id>.<lang>.zip` (EPUB archives, the absolute Book.url).
 * - `/cdn/categories/<id>.png` — category images (Category.image is used verbatim).
 * - `/qr/` — URL_QR_CODE: `?size=<w>x<h>&data=<text>` gives a PNG of a QR code of `data`.
 *
 * Tests: `BookServiceServer().start()`, then [setSystemProperties] before the Application is
 * created, [stop] at the end. Each instance starts from the data file again.
 */
class BookServiceServer @JvmOverloads constructor(
    private val requestedPort: Int = 0,
    private val dir: File = defaultDir()
) {

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val data: JsonObject = JsonParser.parseString(File(dir, "data.json").readText()).asJsonObject
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private val work: File = Files.createTempDirectory("bookservice").toFile()

    private class User(val id: String, val name: String, val scope: String, val data: JsonObject) {
        val favorites = ArrayList<String>()
        val history = ArrayList<String>()
        val shelves = ArrayList<UserShelf>()
        val profiles = ArrayList<JsonObject>()
    }

    private class UserShelf(val id: String, val title: String, val books: MutableList<String>)

    private class Session(val token: String, val userId: String, var profileId: String? = null)

    private class Reply(val code: Int, val body: ByteArray? = null, val type: String = "application/json; charset=utf-8")

    /** One request, as the handlers see it: path variables, decoded query, body, caller. */
    private class Call(val vars: List<String>, val query: Map<String, String>, val body: String, val rawQuery: String?,
                       val session: Session?, val user: User?)

    private class Route(val method: String, val pattern: List<String>, val needsSession: Boolean, val handle: (Call) -> Reply)

    private val books = LinkedHashMap<String, JsonObject>()
    private val classrooms = LinkedHashMap<String, JsonObject>()
    private val classroomOwner = HashMap<String, String>()
    private val categories = ArrayList<JsonObject>()
    private val users = LinkedHashMap<String, User>()
    private val sessions = HashMap<String, Session>()
    private val events = ArrayList<JsonArray>()
    private val files = HashMap<String, ByteArray>()
    private val edits = HashMap<String, (JsonObject) -> Unit>()
    private var nextId = 100

    init {
        data["books"].asJsonArray.forEach { books[it.asJsonObject["_id"].asString] = it.asJsonObject }
        data["categories"].asJsonArray.forEach { categories.add(it.asJsonObject) }
        data["classrooms"].asJsonArray.forEach { c ->
            val room = c.asJsonObject
            classrooms[room["code"].asString] = room
            room["students"].asJsonArray.forEach {
                val s = it.asJsonObject
                users[s["id"].asString] = User(s["id"].asString, s["name"].asString, STUDENT, s)
            }
            // The guest is a student of its own, so its session has a user like the others.
            val guest = room["guestId"].asString
            users[guest] = User(guest, "Guest", STUDENT, obj("id" to guest, "name" to "Guest"))
        }
        data["teachers"].asJsonArray.forEach {
            val t = it.asJsonObject
            val user = User(t["userId"].asString, t["name"].asString, TEACHER, t)
            t["favorites"]?.asJsonArray?.forEach { id -> user.favorites.add(id.asString) }
            t["history"]?.asJsonArray?.forEach { id -> user.history.add(id.asString) }
            t["shelves"]?.asJsonArray?.forEach { s ->
                val shelf = s.asJsonObject
                user.shelves.add(UserShelf(shelf["_id"].asString, shelf["title"].asString,
                    shelf["books"].asJsonArray.map { id -> id.asString }.toMutableList()))
            }
            t["profiles"]?.asJsonArray?.forEach { p ->
                val profile = p.asJsonObject.deepCopy()
                profile.addProperty("userId", user.id)
                user.profiles.add(profile)
            }
            t["classrooms"]?.asJsonArray?.forEach { code -> classroomOwner[code.asString] = user.id }
            users[user.id] = user
        }
    }

    /** The bound port; with port 0 the system picks a free one at [start]. */
    val port: Int
        get() = server?.address?.port ?: requestedPort

    /** Both Retrofit bases: `http://127.0.0.1:<port>/`. */
    val baseUrl: String
        get() = "http://127.0.0.1:$port/"

    /**
     * For tests: an answer in place of the data's, given the path (no leading '/') and the decoded
     * query — a status and a body, or null for the usual answer. It runs outside the server's lock,
     * so it may also hold a request back.
     */
    @Volatile
    var answer: ((path: String, query: Map<String, String>) -> Pair<Int, String>?)? = null

    /** The event list of each statistics call, in the order they arrived. */
    val statistics: List<JsonArray>
        get() = synchronized(lock) { events.map { it.deepCopy() } }

    fun start(): BookServiceServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0)
        // Daemon threads, so a test JVM can end while the server still runs.
        executor = Executors.newCachedThreadPool { r -> Thread(r, "bookservice").apply { isDaemon = true } }
        s.executor = executor
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        work.deleteRecursively()
    }

    /** Changes book [id]'s JSON in every later answer (a test's book that differs from the data file). */
    fun editBook(id: String, edit: (JsonObject) -> Unit) = synchronized(lock) { edits[id] = edit }

    /** Serves [bytes] at `/cdn/<path>` in place of the file the server would build (a test's own archive). */
    fun serve(path: String, bytes: ByteArray) = synchronized(lock) { files[path] = bytes }

    /** Points the app's four settings at this server (call before the Application is created). */
    fun setSystemProperties() {
        System.setProperty("URL_BASE", baseUrl)
        System.setProperty("URL_BASE_API", baseUrl)
        System.setProperty("URL_DOWNLOAD", baseUrl + "cdn/books/")
        System.setProperty("URL_QR_CODE", baseUrl + "qr/")
    }

    //region HTTP
    private fun handle(ex: HttpExchange) {
        val reply = try {
            val segments = ex.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { decode(it) }
            val query = ex.requestURI.rawQuery
            val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            answer?.invoke(segments.joinToString("/"), parseQuery(query))?.let { Reply(it.first, it.second.toByteArray()) }
                ?: synchronized(lock) { route(ex.requestMethod, segments, parseQuery(query), body, query) }
        } catch (e: Exception) {
            // A body or query the app would never send.
            System.err.println("[bookservice] ${ex.requestMethod} ${ex.requestURI}: $e")
            Reply(400, json(obj("error" to e.toString())))
        }
        try {
            ex.responseHeaders.add("Content-Type", reply.type)
            val bytes = reply.body
            // 204 and empty bodies go out without a body (-1 = no content).
            ex.sendResponseHeaders(reply.code, if (bytes == null || bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes != null && bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        } finally {
            ex.close()
        }
    }

    private fun route(method: String, s: List<String>, q: Map<String, String>, body: String, rawQuery: String?): Reply {
        for (r in routes) {
            if (r.method != "*" && r.method != method) continue
            val vars = match(r.pattern, s) ?: continue
            if (!r.needsSession) return r.handle(Call(vars, q, body, rawQuery, null, null))
            // Only logout carries the session in the path; every other call sends sessionId.
            val token = if (s.size == 3 && s[0] == "user" && s[1] == "logout") s[2] else q["sessionId"]
            val session = sessions[token] ?: return Reply(401, json(obj("error" to "unknown or ended session")))
            return r.handle(Call(vars, q, body, rawQuery, session, users[session.userId]))
        }
        return notFound()
    }

    private fun match(pattern: List<String>, s: List<String>): List<String>? {
        // A trailing "**" takes the rest of the path, possibly empty, as one variable (file paths).
        if (pattern.last() == "**") {
            if (s.size < pattern.size - 1 || pattern.dropLast(1).indices.any { pattern[it] != s[it] }) return null
            return listOf(s.drop(pattern.size - 1).joinToString("/"))
        }
        if (pattern.size != s.size) return null
        val vars = ArrayList<String>()
        for (i in pattern.indices) {
            if (pattern[i].startsWith("{")) vars.add(s[i]) else if (pattern[i] != s[i]) return null
        }
        return vars
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw?.split('&')?.filter { it.isNotEmpty() }?.associate {
            val i = it.indexOf('=')
            if (i < 0) decode(it) to "" else decode(it.substring(0, i)) to decode(it.substring(i + 1))
        } ?: emptyMap()

    // Percent-decoding only: Retrofit sends a literal '+' as %2B and a space as %20.
    private fun decode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    private fun json(e: JsonElement): ByteArray = gson.toJson(e).toByteArray(Charsets.UTF_8)
    private fun ok(e: JsonElement) = Reply(200, json(e))
    private fun noContent() = Reply(204)
    private fun notFound() = Reply(404, json(obj("error" to "not found")))
    private fun png(bytes: ByteArray) = Reply(200, bytes, "image/png")

    private fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        for ((k, v) in pairs) if (v != null) add(k, v as? JsonElement ?: gson.toJsonTree(v))
    }

    private fun arr(items: Iterable<JsonElement>): JsonArray = JsonArray().apply { items.forEach { add(it) } }

    private fun body(c: Call): JsonObject = JsonParser.parseString(c.body).asJsonObject
    //endregion

    private val routes: List<Route> = listOf(
        // No session: the logins, password reset, a classroom by code, the licence and the files.
        Route("POST", p("user/login"), false) { login(it) },
        Route("POST", p("student/login"), false) { studentLogin(it) },
        Route("POST", p("user/password/reset"), false) { resetPassword(it) },
        Route("GET", p("classrooms/{code}"), false) { c -> classrooms[c.vars[0]]?.let { ok(classroomJson(it)) } ?: notFound() },
        // Whatever the session, known or not: the licence alert needs this answer after a 401.
        Route("GET", p("license"), false) { ok(obj("hasLicense" to false)) },
        Route("GET", p("cdn/**"), false) { c -> file(c.vars[0]) },
        Route("GET", p("qr/**"), false) { c -> qr(c.rawQuery) },
        // With a session.
        Route("GET", p("user/logout/{sessionId}"), true) { c -> sessions.remove(c.session!!.token); noContent() },
        Route("GET", p("users/me"), true) { c -> ok(userData(c.session!!)) },
        Route("GET", p("teachers/me"), true) { c -> teacherInfo(c.user!!) },
        Route("GET", p("classrooms/{code}/student"), true) { c -> studentShelves(c.vars[0]) },
        Route("GET", p("client/paginated"), true) { c -> startShelves(c) },
        Route("GET", p("client/shelf/{type}/{id}"), true) { c -> shelf(c) },
        Route("GET", p("client/{filter}/{value}"), true) { c -> filter(c) },
        Route("GET", p("tags/books/{tag}"), true) { c -> ok(bookArray(page(tagBooks(c.vars[0]), offset(c)))) },
        Route("GET", p("books/{bookId}"), true) { c -> if (books.containsKey(c.vars[0])) ok(bookJson(c.vars[0])) else notFound() },
        Route("GET", p("recommended/{bookId}"), true) { c -> recommended(c.vars[0]) },
        Route("GET", p("favorites/all"), true) { c -> ok(bookArray(c.user!!.favorites)) },
        Route("GET", p("favorites/toggle/{bookId}"), true) { c -> toggleFavorite(c) },
        Route("GET", p("categories"), true) { c -> ok(arr(page(categories, offset(c)).map { categoryJson(it) })) },
        Route("GET", p("categories/{categoryId}"), true) { c ->
            categories.firstOrNull { it["_id"].asString == c.vars[0] }?.let { ok(categoryJson(it)) } ?: notFound()
        },
        // The action words come before the two-id path that adds a book to a shelf.
        Route("GET", p("bookshelf/all"), true) { c -> ok(shelfWrapper(c.user!!)) },
        Route("GET", p("bookshelf/add/{name}"), true) { c -> addShelf(c) },
        Route("GET", p("bookshelf/delete/{shelfId}"), true) { c -> removeShelf(c) },
        Route("GET", p("bookshelf/delete/{shelfId}/{bookId}"), true) { c -> changeShelf(c, add = false) },
        Route("GET", p("bookshelf/{shelfId}/{bookId}"), true) { c -> changeShelf(c, add = true) },
        Route("GET", p("profiles"), true) { c -> ok(arr(c.user!!.profiles.map { profileJson(it) })) },
        Route("POST", p("profiles"), true) { c -> createProfile(c) },
        Route("PATCH", p("profiles/{profileId}"), true) { c -> editProfile(c) },
        Route("DELETE", p("profiles/{profileId}"), true) { c -> deleteProfile(c) },
        Route("*", p("profiles/{profileId}/connections"), true) { c -> if (profile(c) != null) noContent() else notFound() },
        Route("PATCH", p("sessions/{sessionId}"), true) { c -> chooseProfile(c) },
        Route("POST", p("search/books"), true) { c -> search(c) },
        Route("POST", p("session-service/event-stream"), true) { c -> receiveStatistics(c) }
    )

    private fun p(pattern: String) = pattern.split('/')

    private fun offset(c: Call) = c.query["offset"]?.toIntOrNull() ?: 0

    private fun <T> page(list: List<T>, offset: Int, size: Int = PAGE): List<T> = list.drop(maxOf(offset, 0)).take(size)

    //region Users and sessions
    private fun login(c: Call): Reply {
        val b = body(c)
        val name = (b["username"] ?: b["email"])?.asString?.trim() ?: ""
        val user = users.values.firstOrNull {
            it.scope == TEACHER && (it.data["email"].asString.equals(name, true) || it.data["username"]?.asString == name)
        }
        if (user == null || user.data["password"].asString != b["password"]?.asString) {
            return Reply(401, json(obj("error" to "wrong user name or password")))
        }
        return ok(userData(newSession(user)))
    }

    private fun studentLogin(c: Call): Reply {
        val b = body(c)
        val room = classrooms[b["classroomCode"]?.asString] ?: return Reply(401, json(obj("error" to "unknown classroom")))
        val id = b["studentId"]?.asString
        val known = id == room["guestId"].asString || room["students"].asJsonArray.any { it.asJsonObject["id"].asString == id }
        if (!known) return Reply(401, json(obj("error" to "unknown student")))
        return ok(userData(newSession(users[id]!!)))
    }

    private fun newSession(user: User): Session {
        val session = Session(UUID.randomUUID().toString().replace("-", ""), user.id)
        sessions[session.token] = session
        return session
    }

    private fun resetPassword(c: Call): Reply {
        val email = body(c)["email"]?.asString ?: ""
        val known = users.values.any { it.scope == TEACHER && it.data["email"].asString.equals(email, true) }
        return if (known) noContent() else notFound()
    }

    /** UserData: the token is `_id`, the account is `userId`. */
    private fun userData(session: Session): JsonObject {
        val u = users[session.userId]!!
        return obj(
            "_id" to session.token, "userId" to u.id, "email" to u.data["email"],
            "username" to (u.data["username"] ?: u.name), "scopes" to listOf(u.scope),
            "timestamp" to System.currentTimeMillis(), "timestamp_created" to u.data["created"],
            "lastLoginAt" to u.data["lastLoginAt"], "profileId" to session.profileId
        )
    }

    private fun teacherInfo(u: User): Reply {
        if (u.scope != TEACHER) return Reply(403, json(obj("error" to "not a teacher")))
        val rooms = classroomOwner.filterValues { it == u.id }.keys.mapNotNull { classrooms[it] }
        return ok(obj(
            "id" to u.id, "email" to u.data["email"], "username" to u.data["username"], "name" to u.name,
            "created" to u.data["created"], "lastLoginAt" to u.data["lastLoginAt"],
            "numKids" to rooms.sumOf { it["students"].asJsonArray.size() }, "scopes" to listOf(u.scope),
            "school" to u.data["school"], "municipality" to u.data["municipality"],
            "classrooms" to arr(rooms.map { classroomJson(it) })
        ))
    }

    private fun classroomJson(room: JsonObject) =
        obj("code" to room["code"], "guestId" to room["guestId"], "students" to room["students"])
    //endregion

    //region Books and shelves
    /** The Book model's JSON, with the fields that follow from the book's kind and pages. */
    private fun bookJson(id: String): JsonObject {
        val b = books[id]!!.deepCopy()
        val kind = b.remove("kind").asString
        val pages = pageCount(b.remove("pages"))
        b.addProperty("frontcover", "cover.png")
        b.addProperty("frontcover_thumbnail", "cover_thumb.png")
        b.addProperty("backcover", "back.png")
        b.addProperty("frontcover_width", 600)
        b.addProperty("frontcover_height", 800)
        if (!b.has("orientation")) b.addProperty("orientation", "portrait")
        if (kind == "zip") {
            // Two page images per chunk; covers are the first and last page of the reader.
            b.add("chunks", gson.toJsonTree((0 until (pages + 1) / 2).map { "c$it.zip" }))
            b.add("chunksMap", obj(*(0 until pages).map { "$it" to "p$it.png" }.toTypedArray()))
            b.addProperty("read_length", "${pages + 2}")
        } else {
            b.addProperty("url", epubUrl(id, kind))
            b.addProperty("read_length", "$pages")
            b.add("epubProperties", obj("pageWidth" to "600", "pageHeight" to "800", "_id" to id, "version" to "3"))
            if (kind == "epub-audio") b.addProperty("recitation", "true")
        }
        edits[id]?.invoke(b)
        return b
    }

    private fun pageCount(pages: JsonElement): Int = if (pages.isJsonArray) pages.asJsonArray.size() else pages.asInt

    // Audio-downloadable books already carry the ".base.zip" name that Book.getUrl() would make.
    private fun epubUrl(id: String, kind: String) =
        baseUrl + "cdn/books/$id/$id" + (if (kind == "epub-langs") ".base.zip" else ".zip")

    private fun bookArray(ids: List<String>): JsonArray = arr(ids.filter { books.containsKey(it) }.map { bookJson(it) })

    private fun tags(): List<String> = books.values.flatMap { b -> b["tags"].asJsonArray.map { it.asString } }.distinct()

    private fun tagBooks(tag: String) = books.keys.filter { id -> books[id]!!["tags"].asJsonArray.any { it.asString == tag } }

    private fun authorBooks(author: String) = books.keys.filter { books[it]!!["author"]?.asString == author }

    private fun shelfJson(id: String, type: String, title: String, ids: List<String>, offset: Int) =
        obj("_id" to id, "title" to title, "type" to type, "books" to bookArray(page(ids, offset)), "isPublished" to true)

    /** The start page: favorites, history, then one shelf per tag, paged by startPageSize. */
    private fun startShelves(c: Call): Reply {
        val u = c.user!!
        val all = listOf(shelfJson("favorites", "favorites", "favorites", u.favorites, 0),
            shelfJson("history", "history", "history", u.history, 0)) +
            tags().map { shelfJson(it, "tag", it, tagBooks(it), 0) }
        return ok(arr(page(all, offset(c), data["startPageSize"]?.asInt ?: PAGE)))
    }

    /** A shelf's next books, for the start page's sideways paging and the grid. */
    private fun shelf(c: Call): Reply {
        val (type, id) = c.vars
        val u = c.user!!
        var title = id
        val ids: List<String> = when (type) {
            "favorites" -> u.favorites
            "history" -> u.history
            "tag" -> tagBooks(id)
            "author" -> authorBooks(id)
            // Library shelves arrive typed "user": the user's own, or a student's classroom shelves.
            "user" -> (visibleShelves(u).firstOrNull { it.id == id } ?: return notFound()).also { title = it.title }.books
            else -> return notFound()
        }
        return ok(shelfJson(id, type, title, ids, offset(c)))
    }

    private fun visibleShelves(u: User): List<UserShelf> = if (u.scope == TEACHER) u.shelves else
        u.shelves + classrooms.values.filter { room ->
            room["guestId"].asString == u.id || room["students"].asJsonArray.any { it.asJsonObject["id"].asString == u.id }
        }.flatMap { users[classroomOwner[it["code"].asString]]?.shelves ?: emptyList() }

    private fun filter(c: Call): Reply {
        val (filter, value) = c.vars
        val ids = when (filter) {
            "author" -> authorBooks(value)
            "tag" -> tagBooks(value)
            else -> books.keys.filter { books[it]!![filter]?.takeIf { e -> e.isJsonPrimitive }?.asString == value }
        }
        return ok(bookArray(page(ids, offset(c))))
    }

    private fun recommended(bookId: String): Reply {
        val book = books[bookId] ?: return notFound()
        val tags = book["tags"].asJsonArray.map { it.asString }
        return ok(bookArray(page(books.keys.filter { it != bookId && tagBooksContain(tags, it) }, 0)))
    }

    private fun tagBooksContain(tags: List<String>, id: String) = books[id]!!["tags"].asJsonArray.any { it.asString in tags }

    private fun toggleFavorite(c: Call): Reply {
        val id = c.vars[0]
        if (!books.containsKey(id)) return notFound()
        val favorites = c.user!!.favorites
        if (!favorites.remove(id)) favorites.add(id)
        // The favourites shelf, all of it.
        return ok(shelfJson("favorites", "favorites", "favorites", favorites, 0).apply { add("books", bookArray(favorites)) })
    }

    private fun categoryJson(category: JsonObject) = category.deepCopy().apply {
        addProperty("image", baseUrl + "cdn/categories/" + category["_id"].asString + ".png")
    }

    /** ShelfWrapper of all the user's shelves, each with all its books. */
    private fun shelfWrapper(u: User) = wrapper(u.shelves)

    private fun wrapper(shelves: List<UserShelf>) = obj("list" to arr(shelves.map {
        obj("_id" to it.id, "title" to it.title, "type" to "user", "books" to bookArray(it.books), "isPublished" to true)
    }))

    private fun studentShelves(code: String): Reply {
        classrooms[code] ?: return notFound()
        // A classroom's shelves are the shelves of the teacher who owns it.
        return ok(wrapper(users[classroomOwner[code]]?.shelves ?: emptyList()))
    }

    private fun addShelf(c: Call): Reply {
        val u = c.user!!
        u.shelves.add(UserShelf("shelf-${nextId++}", c.vars[0], ArrayList()))
        return ok(shelfWrapper(u))
    }

    private fun removeShelf(c: Call): Reply {
        val u = c.user!!
        if (!u.shelves.removeIf { it.id == c.vars[0] }) return notFound()
        // Call<String>: the answer must be a JSON string.
        return ok(gson.toJsonTree("deleted"))
    }

    private fun changeShelf(c: Call, add: Boolean): Reply {
        val (shelfId, bookId) = c.vars
        val shelf = c.user!!.shelves.firstOrNull { it.id == shelfId } ?: return notFound()
        if (!books.containsKey(bookId)) return notFound()
        if (add) {
            if (bookId !in shelf.books) shelf.books.add(bookId)
        } else if (!shelf.books.remove(bookId)) {
            return notFound()
        }
        return ok(shelfWrapper(c.user))
    }
    //endregion

    //region Profiles
    private fun profile(c: Call): JsonObject? = c.user!!.profiles.firstOrNull { it["id"].asString == c.vars[0] }

    private fun profileJson(p: JsonObject): JsonObject {
        val year = p["year"].asInt
        val leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
        return obj("id" to p["id"], "userId" to p["userId"], "name" to p["name"],
            "yearOfBirth" to obj("value" to year, "leap" to leap))
    }

    private fun createProfile(c: Call): Reply {
        val b = body(c)
        val id = "profile-${nextId++}"
        c.user!!.profiles.add(obj("id" to id, "name" to b["name"], "year" to b["year"], "userId" to c.user.id))
        return ok(obj("profileId" to id))
    }

    private fun editProfile(c: Call): Reply {
        val p = profile(c) ?: return notFound()
        val b = body(c)
        b["name"]?.let { p.add("name", it) }
        b["year"]?.let { p.add("year", it) }
        return noContent()
    }

    private fun deleteProfile(c: Call): Reply {
        val p = profile(c) ?: return notFound()
        c.user!!.profiles.remove(p)
        sessions.values.filter { it.profileId == c.vars[0] }.forEach { it.profileId = null }
        return noContent()
    }

    private fun chooseProfile(c: Call): Reply {
        val session = c.session!!
        if (c.vars[0] != session.token) return Reply(403, json(obj("error" to "not this session")))
        val id = body(c)["profileId"]?.asString
        if (c.user!!.profiles.none { it["id"].asString == id }) return notFound()
        session.profileId = id
        return ok(userData(session))
    }
    //endregion

    //region Search and statistics
    /** Titles containing the term; page[after] is the cursor `after-<index>` of the next hit. */
    private fun search(c: Call): Reply {
        val term = body(c)["searchTerm"]?.asString?.trim()?.lowercase() ?: ""
        val hits = books.keys.filter { books[it]!!["title"].asString.lowercase().contains(term) }
        val size = minOf(c.query["page[size]"]?.toIntOrNull() ?: PAGE, PAGE)
        val after = c.query["page[after]"]
        val start = if (after == null) 0 else CURSOR.matchEntire(after)?.groupValues?.get(1)?.toInt()
            ?: return Reply(400, json(obj("error" to "bad cursor")))
        val end = minOf(start + size, hits.size)
        val data = arr(hits.subList(minOf(start, end), end).map { id ->
            val b = bookJson(id)
            obj("id" to id, "title" to b["title"], "language" to b["language"], "frontCover" to "cover_thumb.png", "url" to b["url"])
        })
        return ok(obj("data" to data, "cursor" to (if (end < hits.size) "after-$end" else null)))
    }

    /** Keeps and prints each event list; a book-opened event puts the book first in the history. */
    private fun receiveStatistics(c: Call): Reply {
        val list = JsonParser.parseString(c.body).asJsonArray
        events.add(list)
        println("[bookservice] statistics from ${c.user!!.id}: $list")
        for (e in list) {
            val event = e.asJsonObject
            val bookId = event["bookId"]?.asString
            if (event["type"]?.asString == "book-opened-v1" && bookId != null && books.containsKey(bookId)) {
                c.user.history.remove(bookId)
                c.user.history.add(0, bookId)
            }
        }
        return noContent()
    }
    //endregion

    //region Files
    private fun file(path: String): Reply {
        val bytes = files[path] ?: buildFile(path)?.also { files[path] = it } ?: return notFound()
        return if (path.endsWith(".png")) png(bytes) else Reply(200, bytes, "application/zip")
    }

    private fun buildFile(path: String): ByteArray? {
        val s = path.split('/')
        if (s.size == 2 && s[0] == "categories" && s[1].endsWith(".png")) return placeholder(path, 200, 200)
        if (s.size < 3 || s[0] != "books") return null
        val id = s[1]
        val book = books[id] ?: return null
        val kind = book["kind"].asString
        val name = s.drop(2).joinToString("/")
        if (s.size == 4 && s[2] == "pages") {
            val pages = pageCount(book["pages"])
            val chunk = Regex("c(\\d+)\\.zip").matchEntire(s[3])?.groupValues?.get(1)?.toInt()
            return when {
                kind == "zip" && chunk != null && chunk * 2 < pages -> chunkZip(id, chunk, pages)
                s[3].endsWith(".png") -> placeholder(path, 300, 400)
                else -> null
            }
        }
        val langs = book["language"].asJsonObject["audioLanguages"].asJsonArray.map { it.asString }
        return when {
            kind == "zip" -> null
            name == epubUrl(id, kind).substringAfterLast('/') -> epubArchive(id, book, kind)
            kind == "epub-langs" && langs.any { name == "$id.$it.zip" } -> audioArchive(id, book, name.split('.')[1])
            else -> null
        }
    }

    /** A ZIP book's chunk: plain zip of page images named as chunksMap says. */
    private fun chunkZip(id: String, chunk: Int, pages: Int): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            for (page in chunk * 2 until minOf(chunk * 2 + 2, pages)) {
                z.putNextEntry(ZipEntry("p$page.png"))
                z.write(placeholder("$id/p$page", 300, 400))
                z.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * The outer zip, encrypted with PasswordUtil.getEpubPassword(id), holding `<id>.epub`: OEBPS/
     * package.opf, the pages and, for audio in the book, one SMIL and one audio file per page.
     */
    private fun epubArchive(id: String, book: JsonObject, kind: String): ByteArray {
        val texts = book["pages"].asJsonArray.map { it.asString }
        val lang = book["language"].asJsonObject["textPrimary"].asString
        val audio = kind == "epub-audio"
        val entries = linkedMapOf(
            "mimetype" to "application/epub+zip".toByteArray(),
            "META-INF/container.xml" to CONTAINER.toByteArray(),
            "OEBPS/package.opf" to opf(id, book["title"].asString, lang, texts.size, audio).toByteArray(),
            "OEBPS/style.css" to File(dir, "epub/style.css").readBytes()
        )
        texts.forEachIndexed { i, text ->
            entries["OEBPS/p${i + 1}.xhtml"] = template("page.xhtml", "lang" to lang,
                "dir" to (if (lang == "ara") "rtl" else "ltr"), "title" to book["title"].asString, "text" to text).toByteArray()
        }
        if (audio) entries.putAll(audioEntries(texts.size))
        val staging = File(work, "$id-epub").apply { mkdirs() }
        val inner = File(staging, "$id.epub")
        ZipOutputStream(FileOutputStream(inner)).use { z ->
            for ((name, bytes) in entries) {
                z.putNextEntry(ZipEntry(name))
                z.write(bytes)
                z.closeEntry()
            }
        }
        return encrypted(id, staging, inner)
    }

    /**
     * One language's audio of a book with downloadable audio, encrypted with the book's password:
     * OEBPS/package.opf (the book's pages with their media overlays), the SMIL and audio files at
     * the zip's root, not in a nested zip.
     */
    private fun audioArchive(id: String, book: JsonObject, code: String): ByteArray {
        val n = book["pages"].asJsonArray.size()
        val staging = File(work, "$id-$code").apply { mkdirs() }
        // zip4j encrypts files from disk, so the entries are laid out under staging/OEBPS first.
        val entries = audioEntries(n) + ("OEBPS/package.opf" to opf(id, book["title"].asString, code, n, true).toByteArray())
        for ((name, bytes) in entries) File(staging, name).apply { parentFile.mkdirs() }.writeBytes(bytes)
        return encrypted(id, staging, File(staging, "OEBPS"))
    }

    private fun audioEntries(pages: Int): Map<String, ByteArray> = (1..pages).flatMap {
        listOf("OEBPS/p$it.smil" to template("page.smil", "page" to "p$it").toByteArray(), "OEBPS/audio/p$it.wav" to wav())
    }.toMap()

    private fun encrypted(id: String, staging: File, source: File): ByteArray {
        val target = File(staging, "out.zip")
        val params = ZipParameters().apply {
            compressionMethod = Zip4jConstants.COMP_DEFLATE
            compressionLevel = Zip4jConstants.DEFLATE_LEVEL_NORMAL
            isEncryptFiles = true
            encryptionMethod = Zip4jConstants.ENC_METHOD_STANDARD
            setPassword(PasswordUtil.getEpubPassword(id))
        }
        val zip = ZipFile(target)
        if (source.isDirectory) zip.addFolder(source, params) else zip.addFile(source, params)
        val bytes = target.readBytes()
        staging.deleteRecursively()
        return bytes
    }

    private fun opf(id: String, title: String, lang: String, pages: Int, audio: Boolean): String {
        val items = StringBuilder()
        val spine = StringBuilder()
        for (i in 1..pages) {
            items.append("<item id=\"p$i\" href=\"p$i.xhtml\" media-type=\"application/xhtml+xml\"")
            items.append(if (audio) " media-overlay=\"s$i\"/>\n" else "/>\n")
            if (audio) {
                items.append("<item id=\"s$i\" href=\"p$i.smil\" media-type=\"application/smil+xml\"/>\n")
                items.append("<item id=\"a$i\" href=\"audio/p$i.wav\" media-type=\"audio/wav\"/>\n")
            }
            spine.append("<itemref idref=\"p$i\"/>\n")
        }
        return """<?xml version="1.0" encoding="UTF-8"?>
<package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="uid">
<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:identifier id="uid">$id</dc:identifier><dc:title>${xml(title)}</dc:title><dc:language>$lang</dc:language></metadata>
<manifest>
<item id="css" href="style.css" media-type="text/css"/>
$items</manifest>
<spine>
$spine</spine>
</package>
"""
    }

    private fun xml(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun template(name: String, vararg values: Pair<String, String>): String =
        values.fold(File(dir, "epub/$name").readText()) { t, (k, v) -> t.replace("{{$k}}", xml(v)) }

    /** One second of silence: 8 kHz, 8-bit mono PCM. */
    private fun wav(): ByteArray {
        val samples = 8000
        val b = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples).put("WAVE".toByteArray())
        b.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
        b.put("data".toByteArray()).putInt(samples)
        repeat(samples) { b.put(0x80.toByte()) }
        return b.array()
    }

    private fun qr(rawQuery: String?): Reply {
        val raw = rawQuery ?: ""
        // data is the last parameter and is taken whole, '&' included.
        val data = raw.substringAfter("data=", "").let { decode(it) }
        if (data.isEmpty()) return Reply(400, json(obj("error" to "no data")))
        val size = parseQuery(raw.substringBefore("&data=").substringBefore("data="))["size"]
            ?.substringBefore('x')?.toDoubleOrNull()?.toInt()?.coerceIn(21, 1000) ?: 300
        val m = QRCodeWriter().encode(data, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
        return png(pngBytes(m.width, m.height) { x, y -> if (m[x, y]) 0 else 0xFFFFFF })
    }

    /** A solid placeholder, its colour taken from the name, so covers and pages differ. */
    private fun placeholder(name: String, w: Int, h: Int): ByteArray {
        val colour = PALETTE[Math.floorMod(name.hashCode(), PALETTE.size)]
        return pngBytes(w, h) { _, _ -> colour }
    }

    /** An 8-bit RGB PNG (signature, IHDR, one IDAT, IEND), written with java.util.zip only. */
    private fun pngBytes(w: Int, h: Int, rgb: (Int, Int) -> Int): ByteArray {
        val raw = ByteArrayOutputStream()
        for (y in 0 until h) {
            raw.write(0)
            for (x in 0 until w) {
                val c = rgb(x, y)
                raw.write(c shr 16 and 255); raw.write(c shr 8 and 255); raw.write(c and 255)
            }
        }
        val idat = ByteArrayOutputStream().also { o -> DeflaterOutputStream(o).use { it.write(raw.toByteArray()) } }
        val out = ByteArrayOutputStream()
        val d = DataOutputStream(out)
        d.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        fun chunk(type: String, body: ByteArray) {
            val typed = type.toByteArray() + body
            d.writeInt(body.size)
            d.write(typed)
            d.writeInt(CRC32().apply { update(typed) }.value.toInt())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", idat.toByteArray())
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }
    //endregion

    companion object {
        /** Page size of every offset-paged list, and the largest search page. */
        const val PAGE = 10
        private const val TEACHER = "TEACHER"
        private const val STUDENT = "STUDENT"
        private val CURSOR = Regex("after-(\\d+)")
        private val PALETTE = intArrayOf(0xE57373, 0x64B5F6, 0x81C784, 0xFFD54F, 0xBA68C8, 0x4DB6AC, 0xFF8A65, 0x90A4AE)
        private const val CONTAINER = """<?xml version="1.0" encoding="UTF-8"?>
<container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container"><rootfiles><rootfile full-path="OEBPS/package.opf" media-type="application/oebps-package+xml"/></rootfiles></container>
"""

        /** stubs/bookservice, or the folder named by the system property bookservice.dir. */
        @JvmStatic
        fun defaultDir(): File = File(System.getProperty("bookservice.dir") ?: "stubs/bookservice")

        /** `bookservice.BookServiceServer <port> [data folder]` */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = BookServiceServer(args.getOrNull(0)?.toInt() ?: 8080, args.getOrNull(1)?.let { File(it) } ?: defaultDir()).start()
            println("[bookservice] listening on ${server.baseUrl}")
            println("[bookservice] -DURL_BASE=${server.baseUrl} -DURL_BASE_API=${server.baseUrl} " +
                "-DURL_DOWNLOAD=${server.baseUrl}cdn/books/ -DURL_QR_CODE=${server.baseUrl}qr/")
        }
    }
}
