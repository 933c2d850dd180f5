/*
 * Part of the backend stand-in (see StubBackend.kt): the app's "Tout synchroniser". One device
 * syncs at a time: the others wait in a queue (acquire tells each its place, a heartbeat keeps a
 * slot alive, release frees it; a slot not heard of for two minutes is dropped). The manifest
 * gives, per module the user may download, a count, a version and a cursor; a cursor names the
 * state the stand-in handed out (a digest per item, kept in memory), so the installations delta
 * and the report-sheet changes answer what differs from it, and the sheets batch returns the full
 * sheets a device asks for. An unknown cursor asks the device for a full download.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

private const val SLOT_TIMEOUT_MS = 120_000L
private const val QUEUE_POLL_MS = 5_000L

fun StubBackend.syncRoutes() {
    val installations = seed.getJSONArray("installations")
    /** clientSyncId -> the waiting or running device (user, device label, last heard of), oldest first. */
    val queue = LinkedHashMap<String, JSONObject>()
    /** cursor -> the state it names: item key -> digest of the item. */
    val states = ConcurrentHashMap<String, Map<String, String>>()

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }.take(16)

    /** The cursor of [state], remembered so a later delta can compare with it. */
    fun cursorOf(state: Map<String, String>): String = digest(state.toSortedMap().toString()).also { states[it] = state }

    fun installationState(): Map<String, String> =
        installations.objects().associate { it.getLong("id").toString() to digest(it.toString()) }

    /** The reports of [year] the user may open, as InstallationReportRoutes lets him see them. */
    fun visibleReports(user: JSONObject, year: Int): List<JSONObject> {
        val access = user.optJSONObject("permissions")?.optJSONObject("statisticsAccess") ?: user.optJSONObject("statisticsAccess") ?: JSONObject()
        val mode = access.optString("mode", "NONE").trim().uppercase(Locale.ROOT).ifBlank { "NONE" }
        if (mode == "NONE") return emptyList()
        val allowed = access.optJSONArray("allowedTechnicians")?.let { list -> (0 until list.length()).map { list.getString(it).trim().lowercase() } }
        return seed.getJSONArray("installationReports").objects().filter { report ->
            report.optString("reportDate").take(4).toIntOrNull() == year &&
                (mode != "SELF" || report.optString("technicien").equals(user.getString("fullName"), ignoreCase = true)) &&
                (mode != "CUSTOM" && mode != "TECHNICIANS" || report.optString("technicien").trim().lowercase() in allowed.orEmpty())
        }
    }

    fun sheetKey(report: JSONObject): String =
        listOf("folder", "reportId", "reportNumero", "reportDate").joinToString("|") { report.optString(it) }

    fun sheetState(user: JSONObject, year: Int): Map<String, String> =
        visibleReports(user, year).associate { sheetKey(it) to digest(it.toString()) }

    fun permissionHash(user: JSONObject): String = digest(user.optJSONObject("permissions")?.toString().orEmpty())

    /** The keys that differ from [old] in [current] (added or changed) and those gone from it. */
    fun changes(old: Map<String, String>, current: Map<String, String>): Pair<List<String>, List<String>> =
        current.keys.filter { old[it] != current[it] }.sorted() to old.keys.filter { it !in current }.sorted()

    /** What the device holds once it applied [changed] and [deleted] to [old]. */
    fun applied(old: Map<String, String>, current: Map<String, String>, changed: List<String>, deleted: List<String>): Map<String, String> =
        old.toMutableMap().apply { changed.forEach { put(it, current.getValue(it)) }; deleted.forEach { remove(it) } }

    fun queueState(clientSyncId: String): JSONObject {
        val now = System.currentTimeMillis()
        queue.entries.removeIf { it.key != clientSyncId && now - it.value.getLong("seenAt") > SLOT_TIMEOUT_MS }
        val position = queue.keys.indexOf(clientSyncId) + 1
        val active = queue.values.first()
        val others = position != 1
        return JSONObject()
            .put("canStart", position == 1)
            .put("pollAfterMs", if (others) QUEUE_POLL_MS else 0L)
            .put("position", position)
            .put("queueLength", queue.size)
            .put("activeFullName", if (others) active.optString("fullName") else "")
            .put("activeDeviceLabel", if (others) active.optString("deviceLabel") else "")
    }

    fun clientSyncId(call: StubBackend.Call): String =
        call.body.optString("clientSyncId").trim().ifBlank { refuse(400, "clientSyncId manquant") }

    route("POST", "/api/app-sync/queue/acquire") { call ->
        val user = requireUser(call)
        val id = clientSyncId(call)
        synchronized(queue) {
            queue.getOrPut(id) { JSONObject().put("fullName", user.optString("fullName")).put("deviceLabel", call.body.optString("deviceLabel")) }
                .put("seenAt", System.currentTimeMillis())
            queueState(id)
        }
    }
    route("POST", "/api/app-sync/queue/heartbeat") { call ->
        requireUser(call)
        val id = clientSyncId(call)
        synchronized(queue) {
            val slot = queue[id] ?: refuse(404, "Aucune synchronisation en cours pour cet appareil")
            slot.put("seenAt", System.currentTimeMillis())
            queueState(id)
        }
    }
    route("POST", "/api/app-sync/queue/release") { call ->
        requireUser(call)
        val id = clientSyncId(call)
        val status = call.body.optString("status")
        if (status !in setOf("completed", "failed", "cancelled")) refuse(400, "Statut inconnu : $status")
        synchronized(queue) { queue.remove(id) }
        JSONObject().put("released", true).put("status", status)
    }

    route("GET", "/api/app-sync/manifest") { call ->
        val user = requireUser(call)
        val years = call.query["years"].orEmpty().split(',').mapNotNull { it.trim().toIntOrNull() }
        val hash = permissionHash(user)
        fun module(key: String, state: Map<String, String>): JSONObject {
            val cursor = cursorOf(state)
            return JSONObject().put("key", key).put("version", cursor).put("cursor", cursor).put("count", state.size)
                .put("permissionHash", hash).put("requiresFullRefresh", false)
        }
        val modules = listOf(module("installations", installationState())) +
            years.map { year -> year to sheetState(user, year) }.filter { it.second.isNotEmpty() }
                .map { (year, state) -> module("report_sheets:$year", state) }
        JSONObject().put("generatedAt", java.time.Instant.now().toString()).put("permissionHash", hash).put("modules", JSONArray(modules))
    }

    route("GET", "/api/installations/sync/delta") { call ->
        requireUser(call)
        val since = call.query["since"].orEmpty()
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 5000)
        val current = installationState()
        val old = states[since]
            ?: return@route JSONObject().put("key", "installations").put("requiresFullRefresh", true).put("currentCount", current.size)
        val (changed, deleted) = changes(old, current)
        val page = changed.take(limit)
        val hasMore = changed.size > limit
        // Deletions go with the last page; each page's cursor is what the device holds after it.
        val pageDeleted = if (hasMore) emptyList() else deleted
        val cursor = cursorOf(applied(old, current, page, pageDeleted))
        JSONObject()
            .put("key", "installations")
            .put("cursor", cursor)
            .put("version", cursorOf(current))
            .put("currentCount", current.size)
            .put("items", JSONArray(installations.objects().filter { it.getLong("id").toString() in page }))
            .put("deletedIds", JSONArray(pageDeleted.map { it.toLong() }))
            .put("hasMore", hasMore)
            .put("requiresFullRefresh", false)
    }

    route("GET", "/api/installations/reports/sheets/changes") { call ->
        val user = requireUser(call)
        val year = call.query["year"]?.toIntOrNull() ?: refuse(400, "Année manquante")
        val limit = (call.query["limit"]?.toIntOrNull() ?: 500).coerceIn(1, 5000)
        val offset = call.query["pageCursor"]?.toIntOrNull() ?: 0
        val current = sheetState(user, year)
        val result = JSONObject().put("key", "report_sheets:$year").put("year", year).put("currentCount", current.size)
        val old = states[call.query["cursor"].orEmpty()] ?: return@route result.put("requiresFullRefresh", true)
        val changed = changes(old, current).first
        val reports = visibleReports(user, year).associateBy(::sheetKey)
        val page = changed.drop(offset).take(limit)
        val hasMore = offset + page.size < changed.size
        result
            .put("cursor", cursorOf(current))
            .put("version", cursorOf(current))
            .put("pageCursor", if (hasMore) (offset + page.size).toString() else "")
            .put("hasMore", hasMore)
            .put("requiresFullRefresh", false)
            .put("items", JSONArray(page.map { key ->
                val report = reports.getValue(key)
                JSONObject().put("key", key).put("folder", report.optString("folder")).put("reportId", report.optString("reportId"))
                    .put("reportNumero", report.optString("reportNumero")).put("reportDate", report.optString("reportDate"))
                    .put("version", current.getValue(key)).put("updatedAt", report.optString("reportDate"))
            }))
    }

    route("POST", "/api/installations/reports/sheets/batch") { call ->
        val user = requireUser(call)
        val year = call.body.optInt("year").takeIf { it > 0 } ?: refuse(400, "Année manquante")
        val reports = visibleReports(user, year).associateBy(::sheetKey)
        // Sheets the user may not open, or that are gone, are left out of the answer.
        val items = (call.body.optJSONArray("changes") ?: JSONArray()).objects().mapNotNull { change ->
            val report = reports[sheetKey(change)] ?: return@mapNotNull null
            JSONObject().put("key", change.optString("key")).put("serviceReportId", report.optString("serviceReportId", report.optString("reportId")))
                .put("folder", report.optString("folder")).put("reportId", report.optString("reportId"))
                .put("reportNumero", report.optString("reportNumero")).put("reportDate", report.optString("reportDate"))
                .put("detail", JSONObject(report.toString())
                    .put("checklistCount", report.optJSONArray("checklistItems")?.length() ?: 0)
                    .put("photoCount", report.optJSONArray("photos")?.length() ?: 0))
        }
        JSONObject().put("items", JSONArray(items))
    }
}
