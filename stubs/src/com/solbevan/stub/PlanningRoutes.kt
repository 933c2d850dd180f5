/*
 * Part of the backend stand-in (see StubBackend.kt): the team planning. A user with the planning
 * right (adminAccess.planning) reads the dashboard and the calendar view of the generated period:
 * one row per seeded resource, the seeded events, and the users' leave requests (pending or
 * granted) as unavailabilities. Admins (role ADMIN) also list the generation runs and the exports,
 * start an export of the current planning, and download an export's file.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

private val planningZone = ZoneId.of("Europe/Zurich")
private val createdAtFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(planningZone)

/** Leave requests in these statuses take their requester off the planning. */
private val leaveOffStatuses = setOf("PENDING", "APPROVED", "RESOLVED")

internal fun StubBackend.planningRoutes() {
    val planning = seed.getJSONObject("planning")
    val dateFromTs = epochMs(planning.getString("dateFrom"))
    val dateToTs = epochMs(planning.getString("dateTo"))
    val resources = planning.getJSONArray("resources").objects()
    val events = planning.getJSONArray("events").objects()
    val runs = planning.getJSONArray("runs").objects()
    val exports = planning.getJSONArray("exports").objects().toMutableList()
    // The leave stand-in adds the requests it stores to this array, so new leaves show here too.
    val leaveRequests = seed.getJSONArray("leaveRequests")

    fun isAdmin(user: JSONObject) = user.optString("role").equals("ADMIN", ignoreCase = true)

    fun requireAdmin(call: StubBackend.Call): JSONObject {
        val user = requireRight(call, "planning")
        if (!isAdmin(user)) throw StubBackend.Reply(403, JSONObject().put("message", "Accès refusé : réservé aux administrateurs"))
        return user
    }

    fun limit(call: StubBackend.Call, default: Int) = call.query["limit"]?.toIntOrNull()?.coerceAtLeast(0) ?: default

    fun label(username: String) = users[username]?.getString("fullName") ?: username

    fun row(resource: JSONObject): JSONObject = JSONObject()
        .put("key", resource.getString("username"))
        .put("label", label(resource.getString("username")))
        .put("backgroundColor", resource.optString("backgroundColor"))
        .put("textColor", resource.optString("textColor"))

    fun seededEvent(event: JSONObject): JSONObject {
        val type = event.getString("type")
        return JSONObject()
            .put("id", event.getString("id"))
            .put("label", event.getString("label"))
            .put("typeLabel", event.optString("typeLabel", type.lowercase(Locale.ROOT)))
            .put("startTs", epochMs(event.getString("start")))
            .put("endTs", epochMs(event.getString("end")))
            .put("isUnavailability", type == "UNAVAILABILITY")
            .put("isAssignment", type == "ASSIGNMENT")
            .put("rowKey", event.getString("resource"))
            .put("rowLabel", label(event.getString("resource")))
    }

    fun leaveEvent(request: JSONObject): JSONObject = JSONObject()
        .put("id", "leave-${request.getLong("requestId")}")
        .put("label", "Congé")
        .put("typeLabel", if (request.getString("status") == "PENDING") "Congé (en attente)" else "Congé")
        .put("startTs", request.getLong("startAt"))
        .put("endTs", request.getLong("endAt"))
        .put("isUnavailability", true)
        .put("isAssignment", false)
        .put("rowKey", request.getString("requesterUsername"))
        .put("rowLabel", label(request.getString("requesterUsername")))

    /** Every event of the generated period, earliest first. */
    fun periodEvents(): List<JSONObject> {
        val leaves = leaveRequests.objects().filter { it.getString("status") in leaveOffStatuses }.map(::leaveEvent)
        return (events.map(::seededEvent) + leaves)
            .filter { it.getLong("endTs") > dateFromTs && it.getLong("startTs") < dateToTs }
            .sortedWith(compareBy<JSONObject> { it.getLong("startTs") }.thenBy { it.getLong("endTs") })
    }

    fun exportView(export: JSONObject): JSONObject {
        val size = export.getString("content").toByteArray().size
        return JSONObject()
            .put("fileName", export.getString("fileName"))
            .put("createdAt", createdAtFormat.format(Instant.ofEpochMilli(epochMs(export.getString("createdAt")))))
            .put("sizeLabel", String.format(Locale.FRANCE, "%.1f Ko", size / 1024.0))
    }

    /** Newest first. */
    fun latestExports() = exports.sortedByDescending { epochMs(it.getString("createdAt")) }
    fun latestRuns() = runs.sortedByDescending { it.getString("startedAt") }

    route("GET", "/api/planning/dashboard") { call ->
        val user = requireRight(call, "planning")
        // Runs and exports are the admins' part of the module.
        val admin = isAdmin(user)
        JSONObject()
            .put("available", true)
            .put("message", "")
            .put("lastRuns", JSONArray(if (admin) latestRuns().take(5) else emptyList()))
            .put("exports", JSONArray(if (admin) latestExports().take(5).map(::exportView) else emptyList()))
    }
    route("GET", "/api/planning/view") { call ->
        requireRight(call, "planning")
        val limitEvents = call.query["limitEvents"]?.toIntOrNull()?.coerceAtLeast(0) ?: 5000
        JSONObject()
            .put("available", true)
            .put("message", "")
            .put("dateFromTs", dateFromTs)
            .put("dateToTs", dateToTs)
            .put("rows", JSONArray(resources.map(::row)))
            .put("events", JSONArray(periodEvents().take(limitEvents)))
    }
    route("GET", "/api/planning/runs") { call ->
        requireAdmin(call)
        JSONObject().put("items", JSONArray(latestRuns().take(limit(call, 40))))
    }
    route("GET|POST", "/api/planning/exports") { call ->
        val user = requireAdmin(call)
        if (call.method == "GET") {
            return@route JSONObject().put("items", JSONArray(latestExports().take(limit(call, 100)).map(::exportView)))
        }
        // A manual export writes the planning of the period as it stands, one line per event.
        val now = OffsetDateTime.now(planningZone)
        val fileName = "planning_export_${now.format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))}_${exports.size + 1}.csv"
        val lines = periodEvents().map { event ->
            listOf(
                event.getString("rowLabel"),
                event.getString("label"),
                event.getString("typeLabel"),
                Instant.ofEpochMilli(event.getLong("startTs")).toString(),
                Instant.ofEpochMilli(event.getLong("endTs")).toString()
            ).joinToString(";")
        }
        val export = JSONObject()
            .put("fileName", fileName)
            .put("createdAt", now.toString())
            .put("requestedBy", user.getString("username"))
            .put("content", (listOf("ressource;evenement;type;debut;fin") + lines).joinToString("\n"))
        exports += export
        JSONObject().put("message", "Export planning lancé : $fileName").put("export", exportView(export))
    }
    route("GET", "/api/planning/exports/([^/]+)") { call ->
        requireAdmin(call)
        val export = exports.firstOrNull { it.getString("fileName") == call.params[0] }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Export introuvable"))
        // The file itself, not JSON.
        export.getString("content")
    }
}

private fun epochMs(iso: String): Long = OffsetDateTime.parse(iso).toInstant().toEpochMilli()
