/*
 * Part of the backend stand-in (see StubBackend.kt): installations' technical data. Any signed-in
 * user reads an installation's data (the seed's "technicalData", by installation id, with the
 * installation joined in); a user whose permissions grant installationSheetTabs.editTechnical
 * changes a value and adds a choice to a list value. The stand-in has no BINSA behind it, so each
 * write reports its sync as done.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

fun StubBackend.technicalDataRoutes() {
    val technicalData = seed.getJSONObject("technicalData")

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun dataOf(call: StubBackend.Call): JSONObject {
        val id = call.params[0].toLong()
        seed.getJSONArray("installations").objects().firstOrNull { it.getLong("id") == id } ?: refuse(404, "Installation introuvable")
        return technicalData.optJSONObject(id.toString()) ?: refuse(404, "Aucune donnée technique")
    }

    fun requireEditor(call: StubBackend.Call) {
        val tabs = requireUser(call).optJSONObject("permissions")?.optJSONObject("installationSheetTabs")
        if (tabs?.optBoolean("editTechnical") != true) refuse(403, "Accès refusé")
    }

    /** The value named by the call's variable code, among the template lines and the fields. */
    fun variableOf(data: JSONObject, code: String): JSONObject {
        val lines = data.optJSONArray("templates")?.objects().orEmpty().flatMap { it.optJSONArray("lines")?.objects().orEmpty() }
        return (lines + data.optJSONArray("fields")?.objects().orEmpty()).firstOrNull { it.optString("variableCode") == code }
            ?: refuse(404, "Champ technique inconnu : $code")
    }

    val done = JSONObject().put("success", true).put("status", "SYNCED").put("message", "")

    route("GET", "/api/installations/(\\d+)/technical-data") { call ->
        requireUser(call)
        val data = dataOf(call)
        val id = call.params[0].toLong()
        val place = seed.getJSONArray("installations").objects().first { it.getLong("id") == id }
        JSONObject(data.toString())
            .put("installation", JSONObject().put("id", id).apply {
                listOf("code", "name", "address", "postalCode", "city").forEach { put(it, place.optString(it)) }
            })
            .put("source", JSONObject().put("liveBinsaAccess", false))
    }

    route("PUT", "/api/installations/(\\d+)/technical-data/([^/]+)") { call ->
        requireEditor(call)
        val variable = variableOf(dataOf(call), call.params[1])
        val text = call.body.optString("valueText")
        val maxLength = variable.optInt("variableMaxLength")
        if (maxLength > 0 && text.length > maxLength) refuse(400, "Valeur trop longue (max $maxLength)")
        val updatedAt = Instant.now().toString()
        variable.put("valueText", text)
            .put("valueObservations", call.body.optString("observations"))
            .put("valueSourceSystem", "APP")
            .put("valueUpdatedAt", updatedAt)
        JSONObject()
            .put("success", true)
            .put("value", JSONObject().put("text", text).put("observations", variable.optString("valueObservations"))
                .put("sourceSystem", "APP").put("binsaRecordId", variable.optString("valueBinsaRecordId")).put("updatedAt", updatedAt))
            .put("sync", done)
    }

    route("POST", "/api/installations/(\\d+)/technical-data/([^/]+)/choices") { call ->
        requireEditor(call)
        val variable = variableOf(dataOf(call), call.params[1])
        if (!variable.optString("variableType").equals("LIST", ignoreCase = true)) refuse(400, "Ce champ n'a pas de liste de choix")
        val choice = call.body.optString("choice").trim()
        if (choice.isEmpty()) refuse(400, "Choix manquant")
        val choices = variable.optJSONArray("variableChoices") ?: JSONArray().also { variable.put("variableChoices", it) }
        val existing = (0 until choices.length()).map { choices.getString(it) }.firstOrNull { it.equals(choice, ignoreCase = true) }
        if (existing == null) choices.put(choice)
        JSONObject()
            .put("success", true)
            .put("alreadyExists", existing != null)
            .put("choice", existing ?: choice)
            .put("choices", choices)
            .put("sync", done)
    }
}
