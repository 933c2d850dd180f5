/*
 * Part of the backend stand-in (see StubBackend.kt): installations. A signed-in user lists them
 * (filtered by a text and sorted), reads one, and keeps a personal note on each, which only he
 * sees. Installation edits go through change requests (ChangeRequestRoutes.kt).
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
}
