/*
 * Stand-in for the company backend, which can't be had here. It is not the real server: a small
 * HTTP server on 127.0.0.1 that serves only the routes the app calls, keeps its state in memory
 * and starts from stubs/data/backend-seed.json. It does the work from its inputs (checks the
 * password and the bearer token, stores what is sent) and writes the JSON the app's parsers read.
 * Tests start it in-process; `main` runs it as its own process for the start command.
 */
package com.solbevan.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

class StubBackend(val seed: JSONObject = loadSeed()) {

    /** An answer with a status code; thrown to stop a route early. */
    class Reply(val status: Int, val body: Any = JSONObject()) : RuntimeException(body.toString())

    /** One request as a route sees it. */
    class Call(
        val method: String,
        val params: List<String>,
        val query: Map<String, String>,
        val body: JSONObject,
        val token: String
    )

    private class Route(val method: String, val pattern: Regex, val handler: (Call) -> Any)

    private val routes = mutableListOf<Route>()
    private val random = SecureRandom()
    private var server: HttpServer? = null

    /** Users from the seed, by username; each keeps its password, which no answer contains. */
    val users: Map<String, JSONObject> = seed.getJSONArray("users").objects().associateBy { it.getString("username") }

    /** Bearer token -> username of the session it opens. */
    val sessions = ConcurrentHashMap<String, String>()

    /** Every request served, oldest first (see AuditRoutes.kt). */
    val served = mutableListOf<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    init {
        route("GET", "/api/health") { JSONObject().put("status", "ok") }
        route("POST", "/api/auth/login") { call ->
            val user = users[call.body.optString("username").trim()]
            if (user == null || user.getString("password") != call.body.optString("password")) {
                throw Reply(401, JSONObject().put("message", "Identifiants invalides"))
            }
            JSONObject().put("token", openSession(user)).put("user", publicUser(user))
        }
        route("GET", "/api/auth/me") { call -> JSONObject().put("user", publicUser(requireUser(call))) }
        updateRoutes()
        changeRequestRoutes()
        reminderRoutes()
        technicianRoutes()
        technicianWorkRoutes()
        leaveRoutes()
        installationRoutes()
        stockRoutes()
        communicationRoutes()
        statisticsRoutes()
        globalStatsRoutes()
        ideaBoxRoutes()
        auditRoutes()
        maintenanceRoutes()
        planningRoutes()
        oneDriveRoutes()
        sigma4Routes()
        installationReportRoutes()
        technicalDataRoutes()
        technicianMaintenanceRoutes()
        technicianSafetyRoutes()
        syncRoutes()
        technicianInterventionRoutes()
    }

    fun route(method: String, path: String, handler: (Call) -> Any) {
        routes += Route(method, Regex(path), handler)
    }

    /** The signed-in user of a call; 401 when the token opens no session. */
    fun requireUser(call: Call): JSONObject =
        sessions[call.token]?.let(users::get) ?: throw Reply(401, JSONObject().put("message", "Session expirée"))

    /** The user of a call when its permissions grant adminAccess.[right]; 403 otherwise. */
    fun requireRight(call: Call, right: String): JSONObject {
        val user = requireUser(call)
        val granted = user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optBoolean(right) == true
        if (!granted) throw Reply(403, JSONObject().put("message", "Accès refusé"))
        return user
    }

    /** A user as the backend sends it: everything but the password. */
    fun publicUser(user: JSONObject): JSONObject = JSONObject(user.toString()).apply { remove("password") }

    /**
     * Tokens have three dot-separated parts; the second is URL-safe Base64 JSON naming the user,
     * the last is random, so no two sessions share a token.
     */
    fun openSession(user: JSONObject): String {
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val header = encoder.encodeToString("""{"alg":"none"}""".toByteArray())
        val claims = JSONObject().put("username", user.getString("username")).put("sub", user.getLong("id"))
        val secret = ByteArray(16).also(random::nextBytes)
        val token = "$header.${encoder.encodeToString(claims.toString().toByteArray())}.${encoder.encodeToString(secret)}"
        sessions[token] = user.getString("username")
        return token
    }

    fun start(port: Int = 0): StubBackend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val startedAt = System.currentTimeMillis()
        val (status, body) = try {
            val path = exchange.requestURI.rawPath
            val matching = routes.filter { it.pattern.matches(path) }
            val route = matching.firstOrNull { exchange.requestMethod in it.method.split('|') }
                ?: throw Reply(if (matching.isEmpty()) 404 else 405, JSONObject().put("message", "Route inconnue"))
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val call = Call(
                method = exchange.requestMethod,
                params = route.pattern.matchEntire(path)!!.groupValues.drop(1).map { decode(it) },
                query = parseQuery(exchange.requestURI.rawQuery),
                body = if (raw.isBlank()) JSONObject() else JSONObject(raw),
                token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            )
            200 to synchronized(this) { route.handler(call) }
        } catch (reply: Reply) {
            reply.status to reply.body
        } catch (e: Exception) {
            400 to JSONObject().put("message", e.message ?: "Requête invalide")
        }
        // A route answers JSON, or raw bytes (an image).
        val bytes = body as? ByteArray ?: body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        recordServed(exchange, status, startedAt)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotBlank() }.associate {
            val (key, value) = (it.split('=', limit = 2) + "").take(2)
            decode(key) to decode(value)
        }

    private fun decode(value: String): String = URLDecoder.decode(value, Charsets.UTF_8)

    companion object {
        fun loadSeed(): JSONObject {
            val stream = StubBackend::class.java.getResourceAsStream("/backend-seed.json")
                ?: File("stubs/data/backend-seed.json").inputStream()
            return JSONObject(stream.use { it.readBytes().toString(Charsets.UTF_8) })
        }
    }
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

/** Runs the stand-in as its own process: `StubBackendKt [port]`. */
fun main(args: Array<String>) {
    val backend = StubBackend().start(args.firstOrNull()?.toInt() ?: 8089)
    println("Backend stand-in listening on ${backend.url}")
    Thread.currentThread().join()
}
