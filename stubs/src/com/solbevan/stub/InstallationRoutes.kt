/*
 * Part of the backend stand-in (see StubBackend.kt): installations. A signed-in user lists them
 * (filtered by a text and sorted), reads one, and keeps a personal note on each, which only he
 * sees. Installation edits go through change requests (ChangeRequestRoutes.kt). A user whose
 * permissions grant installationSheetTabs.editMaintenance edits the maintenance contract and fixes
 * the day and month of the theoretical visits; everyone reads the theoretical plan of a year.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

/** The field each sort option of the app (InstallationSortOption) orders by. */
private val sortFields = mapOf(
    "CODE" to "code",
    "NAME" to "name",
    "SECTOR" to "sector",
    "CITY" to "city",
    "POSTAL_CODE" to "postalCode"
)

private val startModeLabels = mapOf("new" to "Nouvelle installation", "takeover" to "Reprise")

private val searchedFields = listOf("code", "name", "sector", "address", "postalCode", "city")

fun StubBackend.installationRoutes() {
    // Read on every call: an approved creation request adds to this array.
    val installations = seed.getJSONArray("installations")
    /** "username:installationId" -> that user's note on that installation. */
    val personalNotes = mutableMapOf<String, String>()

    fun find(call: StubBackend.Call): JSONObject =
        installations.objects().firstOrNull { it.getLong("id") == call.params[0].toLong() }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Installation introuvable"))

    fun view(installation: JSONObject, username: String): JSONObject =
        JSONObject(installation.toString())
            .put("personalNote", personalNotes["$username:${installation.getLong("id")}"].orEmpty())

    route("GET", "/api/installations") { call ->
        val username = requireUser(call).getString("username")
        val text = call.query["q"].orEmpty().trim().lowercase()
        val sortField = sortFields[call.query["sort"] ?: "CODE"]
            ?: throw StubBackend.Reply(400, JSONObject().put("message", "Tri inconnu : ${call.query["sort"]}"))
        val found = installations.objects()
            .filter { installation -> text.isEmpty() || searchedFields.any { installation.optString(it).lowercase().contains(text) } }
            .sortedWith(compareBy<JSONObject> { it.optString(sortField).lowercase() }.thenBy { it.optString("code") })
        JSONObject().put("items", JSONArray(found.map { view(it, username) }))
    }
    route("GET", "/api/installations/(\\d+)") { call ->
        view(find(call), requireUser(call).getString("username"))
    }
    route("PUT", "/api/installations/(\\d+)/personal-note") { call ->
        val username = requireUser(call).getString("username")
        val installation = find(call)
        personalNotes["$username:${installation.getLong("id")}"] = call.body.optString("note").trim()
        view(installation, username)
    }

    /** "installationId" -> visit index -> the day and month fixed by hand for that visit. */
    val fixedDates = mutableMapOf<Long, MutableMap<Int, Pair<Int, Int>>>()

    fun requireMaintenanceRight(call: StubBackend.Call) {
        val user = requireUser(call)
        val granted = user.optJSONObject("permissions")?.optJSONObject("installationSheetTabs")?.optBoolean("editMaintenance") == true
        if (!granted) throw StubBackend.Reply(403, JSONObject().put("message", "Accès refusé"))
    }

    /**
     * The visits of the year, spread over the months (the 15th), unless a day and month were
     * fixed for the visit; the target is the installation's maintenanceVisitsTarget.
     */
    fun plan(installation: JSONObject, year: Int): JSONObject {
        val id = installation.getLong("id")
        val target = installation.optString("maintenanceVisitsTarget").toIntOrNull() ?: 0
        val fixed = fixedDates[id].orEmpty()
        val dates = (1..target).map { visit ->
            val manual = fixed[visit]
            val (day, month) = manual ?: (15 to 1 + (visit - 1) * 12 / target)
            // A 29 February falls on the 28th in other years.
            val date = java.time.LocalDate.of(year, month, 1).let { it.withDayOfMonth(minOf(day, it.lengthOfMonth())) }
            JSONObject()
                .put("visitIndex", visit)
                .put("theoreticalDate", date.toString())
                .put("theoreticalDateLabel", "%02d.%02d.%d".format(date.dayOfMonth, month, year))
                .put("source", if (manual != null) "manual" else "calculated")
                .put("manualDay", manual?.first ?: JSONObject.NULL)
                .put("manualMonth", manual?.second ?: JSONObject.NULL)
                .put("manualDayMonth", manual?.let { "%02d.%02d".format(it.first, it.second) } ?: "")
        }
        return JSONObject()
            .put("installationId", id)
            .put("installationCode", installation.optString("code"))
            .put("referenceYear", year)
            .put("visitsTarget", target)
            .put("dueVisitsTarget", target)
            .put("contractVisitsTarget", target)
            .put("dates", JSONArray(dates))
    }

    route("GET", "/api/installations/(\\d+)/maintenance/theoretical-plan") { call ->
        requireUser(call)
        plan(find(call), call.query["referenceYear"]?.toIntOrNull() ?: java.time.LocalDate.now().year)
    }
    /** A visit sent without day and month loses its fixed date; 400 for a day that no year has. */
    route("PUT", "/api/installations/(\\d+)/maintenance/theoretical-plan") { call ->
        requireMaintenanceRight(call)
        val installation = find(call)
        val fixed = fixedDates.getOrPut(installation.getLong("id")) { mutableMapOf() }
        (call.body.optJSONArray("dates") ?: JSONArray()).objects().forEach { date ->
            val visit = date.getInt("visitIndex")
            if (date.isNull("manualDay") || date.isNull("manualMonth")) {
                fixed.remove(visit)
                return@forEach
            }
            val day = date.getInt("manualDay")
            val month = date.getInt("manualMonth")
            if (runCatching { java.time.LocalDate.of(2024, month, day) }.isFailure) {
                throw StubBackend.Reply(400, JSONObject().put("message", "Date invalide : $day.$month"))
            }
            fixed[visit] = day to month
        }
        plan(installation, call.body.optInt("referenceYear", java.time.LocalDate.now().year))
    }
    route("PUT", "/api/installations/(\\d+)/maintenance-profile") { call ->
        requireMaintenanceRight(call)
        val installation = find(call)
        val startMode = call.body.optString("theoreticalPlanStartMode").takeIf { !call.body.isNull("theoreticalPlanStartMode") }.orEmpty()
        if (startMode.isNotEmpty() && startMode !in startModeLabels) {
            throw StubBackend.Reply(400, JSONObject().put("message", "Mode de démarrage inconnu : $startMode"))
        }
        installation
            .put("maintenanceContractType", call.body.optString("contractType").trim())
            .put("maintenanceContractStatus", call.body.optString("contractStatus").trim())
            .put("maintenanceContractStartDate", if (call.body.isNull("contractStartDate")) "" else call.body.getString("contractStartDate"))
            .put("maintenanceStartMode", startMode)
            .put("maintenanceStartModeLabel", startModeLabels[startMode].orEmpty())
            .put("maintenanceContractActive", call.body.optBoolean("contractActive"))
        view(installation, requireUser(call).getString("username"))
    }
}
