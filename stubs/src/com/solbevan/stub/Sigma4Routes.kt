/*
 * Part of the backend stand-in (see StubBackend.kt): the Sigma4 lift fleet, read-only. A user with
 * the sigma4lifts right reads the fleet overview, one lift's data (its last messages up to
 * messagesLimit) and its real-time status; a refreshed status is polled now (its polledAt moves).
 * Lifts and their data are the seeded `sigma4Lifts`, the fleet's services and account `sigma4Overview`.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

internal fun StubBackend.sigma4Routes() {
    val overview = seed.getJSONObject("sigma4Overview")
    val lifts = seed.getJSONArray("sigma4Lifts").objects()
    /** Lift id -> when its status was last polled. */
    val polledAt = lifts.associate { it.getString("id") to Instant.parse("2026-12-16T06:00:00Z") }.toMutableMap()

    fun lift(call: StubBackend.Call): JSONObject =
        lifts.firstOrNull { it.getString("id") == call.params[0] }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Ascenseur introuvable"))

    route("GET", "/api/sigma4lifts/overview") { call ->
        requireRight(call, "sigma4lifts")
        val summaries = lifts.map { lift ->
            JSONObject()
                .put("id", lift.getString("id"))
                .put("label", lift.getString("label"))
                .put("status", lift.getString("status"))
                .put("description", lift.getString("description"))
        }
        JSONObject(overview.toString()).put("lifts", JSONArray(summaries))
    }
    route("GET", "/api/sigma4lifts/lifts/([^/]+)") { call ->
        requireRight(call, "sigma4lifts")
        val lift = lift(call)
        val messages = lift.getJSONArray("messages").objects()
        val limit = call.query["messagesLimit"]?.toIntOrNull()?.coerceAtLeast(0) ?: messages.size
        JSONObject()
            .put("status", lift.getJSONObject("realtime"))
            .put("services", lift.getJSONObject("services"))
            .put("messages", JSONArray(messages.takeLast(limit)))
            .put("subscriptions", lift.getJSONArray("subscriptions"))
            .put("access", lift.getJSONObject("access"))
    }
    route("GET", "/api/sigma4lifts/lifts/([^/]+)/status") { call ->
        requireRight(call, "sigma4lifts")
        val lift = lift(call)
        val id = lift.getString("id")
        if (call.query["refresh"] == "true") polledAt[id] = Instant.now()
        JSONObject().put("status", JSONObject(lift.getJSONObject("realtime").toString()).put("polledAt", polledAt.getValue(id).toString()))
    }
}
