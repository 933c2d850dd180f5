/*
 * Part of the backend stand-in (see StubBackend.kt): the admin audit dashboard. Its events are the
 * requests this stand-in has served (StubBackend.served, recorded by recordServed) and the older
 * events of the seed (auditEvents, dated in days before the start). Admins only (role ADMIN, as
 * AppUser.isAdmin reads it); the dashboard covers the last `days` days and lists at most `limit`
 * rows per list.
 */
package com.solbevan.stub

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

private const val DAY_MS = 24L * 60 * 60 * 1000

/** Records one served request as an audit event: who, what, answer code, duration, address. */
fun StubBackend.recordServed(exchange: HttpExchange, status: Int, startedAt: Long) {
    val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
    val event = JSONObject()
        .put("at", startedAt)
        .put("user", sessions[token] ?: "anonyme")
        .put("action", "${exchange.requestMethod} ${exchange.requestURI.rawPath}")
        .put("httpCode", status)
        .put("durationMs", System.currentTimeMillis() - startedAt)
        .put("ipAddress", exchange.remoteAddress.address.hostAddress)
        .put("details", "")
    synchronized(served) { served += event }
}

fun StubBackend.auditRoutes() {
    val startedAt = System.currentTimeMillis()
    val seeded = seed.getJSONArray("auditEvents").objects().map { event ->
        JSONObject(event.toString()).put("at", startedAt - event.getLong("daysAgo") * DAY_MS).apply { remove("daysAgo") }
    }

    fun time(at: Long): String = Instant.ofEpochMilli(at).truncatedTo(ChronoUnit.SECONDS).toString()

    fun ok(event: JSONObject): Boolean = event.getInt("httpCode") < 400

    /** One row of a top list: the key, its counts and its latest event. */
    fun top(events: List<JSONObject>, key: String, limit: Int): JSONArray = JSONArray(
        events.groupBy { it.getString(key) }
            .map { (name, group) ->
                JSONObject()
                    .put(key, name)
                    .put("count", group.size)
                    .put("successCount", group.count(::ok))
                    .put("failureCount", group.count { !ok(it) })
                    .put("lastAt", time(group.maxOf { it.getLong("at") }))
            }
            .sortedByDescending { it.getInt("count") }
            .take(limit)
    )

    route("GET", "/api/admin/audit/dashboard") { call ->
        val user = requireUser(call)
        if (!user.optString("role").trim().equals("ADMIN", ignoreCase = true)) {
            throw StubBackend.Reply(403, JSONObject().put("message", "Accès refusé"))
        }
        val days = (call.query["days"]?.toIntOrNull() ?: 30).coerceIn(1, 90)
        val limit = (call.query["limit"]?.toIntOrNull() ?: 50).coerceIn(1, 500)
        val since = System.currentTimeMillis() - days * DAY_MS
        val events = (seeded + synchronized(served) { served.toList() })
            .filter { it.getLong("at") >= since }
            .sortedByDescending { it.getLong("at") }
        val failures = events.count { !ok(it) }
        val kpis = listOf(
            "Événements" to events.size.toString(),
            "Utilisateurs" to events.map { it.getString("user") }.distinct().size.toString(),
            "Échecs" to failures.toString(),
            "Durée moyenne" to if (events.isEmpty()) "-" else "${events.sumOf { it.getLong("durationMs") } / events.size} ms"
        )
        val daily = events.groupBy { Instant.ofEpochMilli(it.getLong("at")).atZone(ZoneOffset.UTC).toLocalDate().toString() }
            .toSortedMap(compareByDescending { it })
            .map { (day, group) -> JSONObject().put("day", day).put("events", group.size) }
        JSONObject()
            .put("days", days)
            .put("limit", limit)
            .put("kpis", JSONArray(kpis.map { (label, value) -> JSONObject().put("label", label).put("value", value) }))
            .put("daily", JSONArray(daily))
            .put("topActions", top(events, "action", limit))
            .put("topUsers", top(events, "user", limit))
            .put("recentEvents", JSONArray(events.take(limit).map { event ->
                JSONObject()
                    .put("timestamp", time(event.getLong("at")))
                    .put("user", event.getString("user"))
                    .put("action", event.getString("action"))
                    .put("status", if (ok(event)) "SUCCESS" else "FAILURE")
                    .put("http", event.getInt("httpCode").toString())
                    .put("ipAddress", event.getString("ipAddress"))
                    .put("duration", "${event.getLong("durationMs")} ms")
                    .put("details", event.optString("details"))
            }))
    }
}
