/*
 * Part of the backend stand-in (see StubBackend.kt): what an intervention's detail holds beyond
 * its list row, and what a technician does to one besides reporting it (TechnicianRoutes lists,
 * counts and reports them). The detail carries the report options (the seeded
 * "interventionReportOptions", the stock articles as material options), the technicians it may be
 * transferred to (the other users with the TECHNICIAN role) and, once reported, the report as
 * structured sections. A technician creates an intervention on any installation (intervention
 * access with create or pending, as the app's own rule) and transfers a pending one of his to
 * another technician, whose list it then stands in. The done interventions seeded under
 * "interventionHistory" join the seeded interventions at start.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

private fun fail(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

private fun StubBackend.interventions(): JSONArray = seed.optJSONArray("interventions") ?: JSONArray().also { seed.put("interventions", it) }

private fun StubBackend.technicians(): List<JSONObject> = users.values.filter { it.optString("role") == "TECHNICIAN" }

/** A report option's label, by its value, among the seeded options of [key]. */
private fun StubBackend.optionLabel(key: String, value: String): String =
    seed.optJSONObject("interventionReportOptions")?.optJSONArray(key)?.objects()
        ?.firstOrNull { it.optString("value") == value }?.optString("label").orEmpty()

private fun field(label: String, value: String) = JSONObject().put("label", label).put("value", value)

private fun section(key: String, title: String, vararg fields: JSONObject) =
    JSONObject().put("key", key).put("title", title).put("fields", JSONArray(fields.filter { it.optString("value").isNotBlank() }))

/** The sent report as the detail shows it: sections, classification, materials and photos. */
private fun StubBackend.reportDetails(report: JSONObject): JSONObject {
    val classification = report.optJSONObject("classification") ?: JSONObject()
    val labels = listOf("origin" to "Origine", "localization" to "Localisation", "equipment" to "Equipement", "state" to "Etat",
        "action" to "Action", "closure" to "Cloture")
    return JSONObject()
        .put("sections", JSONArray(listOf(
            section("intervention", "Intervention", field("Debut", report.optString("startedAt")), field("Fin", report.optString("finishedAt")),
                field("Observations", report.optString("observationsText"))),
            section("resolution", "Resolution", field("Resolution", report.optString("resolutionText")),
                field("Etat appareil", report.optString("deviceState"))),
            section("signature", "Signature", field("Signataire", report.optString("signerName")),
                field("Etage signataire", report.optString("signerFloor")), field("Incident signature", report.optString("signatureIncident"))),
        )))
        .put("classification", JSONArray(labels.filter { classification.optString(it.first).isNotBlank() }.map { (key, label) ->
            val code = classification.getString(key)
            JSONObject().put("key", key).put("label", label).put("code", code).put("display", optionLabel(key, code))
        }))
        .put("materials", JSONArray((report.optJSONArray("materials") ?: JSONArray()).objects().map {
            JSONObject().put("articleNumber", it.optString("articleId")).put("articleName", it.optString("label"))
                .put("quantity", it.opt("quantity")?.toString().orEmpty())
        }))
        .put("photos", report.optJSONArray("photos") ?: JSONArray())
}

/** The intervention of the call when the caller transferred it away (he may still read it), else null. */
internal fun StubBackend.transferredAway(call: StubBackend.Call): JSONObject? {
    val username = requireUser(call).getString("username")
    return interventions().objects().firstOrNull { it.getLong("id") == call.params[0].toLong() && it.optString("transferredFrom") == username }
}

/** The detail of intervention [item] for [username]: its list [view] and what only the detail holds. */
internal fun StubBackend.interventionDetail(view: JSONObject, item: JSONObject, username: String): JSONObject {
    val mine = item.getString("assignee") == username
    val pending = item.getString("status") == "PENDING"
    val options = JSONObject((seed.optJSONObject("interventionReportOptions") ?: JSONObject()).toString())
        .put("articleOptions", JSONArray((seed.optJSONArray("stockArticles") ?: JSONArray()).objects().map {
            JSONObject().put("id", it.getString("articleNumber")).put("label", it.optString("name")).put("type", "article")
        }))
    return view
        .put("canValidateReport", mine && pending)
        .put("canTransfer", mine && pending)
        .put("transferOperators", JSONArray(technicians().filter { it.getString("username") != item.getString("assignee") }.map {
            JSONObject().put("code", it.getString("username")).put("name", it.getString("fullName"))
        }))
        .put("reportOptions", options)
        .put("sourcePayload", item.optJSONObject("sourcePayload") ?: JSONObject())
        .apply { item.optJSONObject("report")?.let { put("reportDetails", reportDetails(it)) } }
}

internal fun StubBackend.technicianInterventionRoutes() {
    val interventions = interventions()
    (seed.optJSONArray("interventionHistory") ?: JSONArray()).objects().forEach { interventions.put(it) }

    /** The caller, once his intervention section grants [allowed]. */
    fun technician(call: StubBackend.Call, message: String, allowed: (JSONObject) -> Boolean): JSONObject {
        val user = requireUser(call)
        val rights = user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optJSONObject("technicianMenuOptions")
            ?.optJSONObject("intervention") ?: JSONObject()
        if (!rights.optBoolean("access") || !allowed(rights)) fail(403, message)
        return user
    }

    route("POST", "/api/technician/interventions") { call ->
        val user = technician(call, "Création d'intervention non autorisée") { it.optBoolean("create") || it.optBoolean("pending") }
        val installationId = call.body.optLong("installationId")
        if (seed.getJSONArray("installations").objects().none { it.getLong("id") == installationId }) fail(404, "Installation introuvable")
        val reason = call.body.optString("interventionReason").trim()
        if (reason.isBlank()) fail(400, "Motif intervention obligatoire")
        val id = (interventions.objects().maxOfOrNull { it.getLong("id") } ?: 800L) + 1
        val sourcePayload = JSONObject().put("createdFromServer", true).put("interventionReason", reason)
        listOf("contactName", "clientContact", "deviceState", "stopType", "stopReason", "blockedFloor").forEach {
            sourcePayload.put(it, call.body.optString(it))
        }
        val created = JSONObject()
            .put("id", id)
            .put("assignee", user.getString("username"))
            .put("number", "INT-$id")
            .put("title", reason)
            .put("typeLabel", "Dépannage")
            .put("date", Instant.now().toString())
            .put("installationId", installationId)
            .put("status", "PENDING")
            .put("sourcePayload", sourcePayload)
        interventions.put(created)
        JSONObject().put("message", "Intervention INT-$id créée.").put("created", true)
            .put("intervention", JSONObject().put("id", id).put("number", "INT-$id").put("title", reason))
    }

    route("POST", "/api/technician/interventions/(\\d+)/transfer") { call ->
        val username = technician(call, "Interventions non autorisées") { true }.getString("username")
        val item = interventions.objects().firstOrNull { it.getLong("id") == call.params[0].toLong() } ?: fail(404, "Intervention introuvable")
        if (item.getString("assignee") != username) fail(403, "Cette intervention est assignée à un autre technicien")
        if (item.getString("status") != "PENDING") fail(409, "Intervention déjà terminée")
        val target = technicians().firstOrNull { it.getString("username") == call.body.optString("targetOperatorCode") }
            ?: fail(404, "Technicien cible introuvable")
        if (target.getString("username") == username) fail(400, "L'intervention vous est déjà assignée")
        item.put("assignee", target.getString("username")).put("transferredFrom", username)
        JSONObject().put("message", "Intervention ${item.optString("number")} transférée à ${target.getString("fullName")}.")
    }
}
