/*
 * Part of the backend stand-in (see StubBackend.kt): what a technician creates himself. He opens
 * a work order on any installation (with the workOrder.create right; only an admin may assign it
 * to someone else), which then stands in his to-do list served by TechnicianRoutes. He writes
 * isolated reports on any installation (isolatedReport.create), with the stock articles as
 * material options, and lists those he has sent (isolatedReport.history), as {"items": [...]}.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

internal fun StubBackend.technicianWorkRoutes() {
    fun fail(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun section(user: JSONObject, name: String): JSONObject =
        user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optJSONObject("technicianMenuOptions")
            ?.optJSONObject(name) ?: JSONObject()

    fun operator(user: JSONObject) =
        JSONObject().put("id", user.getLong("id")).put("code", user.getString("username")).put("name", user.getString("fullName"))

    fun canAssign(user: JSONObject) = user.optString("role").trim().equals("ADMIN", ignoreCase = true)

    /** The caller, once his work-order section grants creating. */
    fun creator(call: StubBackend.Call): JSONObject {
        val user = requireUser(call)
        val rights = section(user, "workOrder")
        if (!rights.optBoolean("access") || !rights.optBoolean("create")) fail(403, "Création d'ordre de travail non autorisée")
        return user
    }

    route("GET", "/api/technician/work-orders/create-options") { call ->
        val user = creator(call)
        val operators = if (canAssign(user)) users.values.filter { section(it, "workOrder").optBoolean("access") } else listOf(user)
        JSONObject()
            .put("canAssignTechnician", canAssign(user))
            .put("defaultOperator", operator(user))
            .put("operators", JSONArray(operators.map(::operator)))
    }
    route("POST", "/api/technician/work-orders") { call ->
        val user = creator(call)
        val installationId = call.body.optLong("installationId")
        if (seed.getJSONArray("installations").objects().none { it.getLong("id") == installationId }) fail(404, "Installation introuvable")
        val reason = call.body.optString("workOrderReason").trim()
        if (reason.isBlank()) fail(400, "Motif ordre de travail obligatoire")
        val assigneeId = call.body.optLong("assignedOperatorId", user.getLong("id"))
        val assignee = users.values.firstOrNull { it.getLong("id") == assigneeId } ?: fail(404, "Technicien introuvable")
        if (assignee !== user && !canAssign(user)) fail(403, "Assignation à un autre technicien non autorisée")
        val rows = seed.optJSONArray("workOrders") ?: JSONArray().also { seed.put("workOrders", it) }
        val id = rows.objects().maxOfOrNull { it.getLong("id") }?.plus(1) ?: 1L
        val created = JSONObject()
            .put("id", id)
            .put("assignee", assignee.getString("username"))
            .put("number", "OT-$id")
            .put("title", reason)
            .put("date", Instant.now().toString())
            .put("installationId", installationId)
            .put("status", "PENDING")
            .put("contactName", call.body.optString("contactName"))
            .put("clientContact", call.body.optString("clientContact"))
        rows.put(created)
        JSONObject().put("message", "Ordre de travail ${created.getString("number")} créé.").put("created", true)
            .put("workOrder", JSONObject().put("id", id).put("number", created.getString("number")).put("title", reason))
    }

    // Kept in the seed's state (a new key), as the sent reports are part of the backend's data.
    val isolatedReports = seed.optJSONArray("isolatedReports") ?: JSONArray().also { seed.put("isolatedReports", it) }
    var nextIsolatedId = 7001L

    /** The caller, once his isolated-report section grants [right]. */
    fun isolatedUser(call: StubBackend.Call, right: String): JSONObject {
        val user = requireUser(call)
        val rights = section(user, "isolatedReport")
        if (!rights.optBoolean("access") || !rights.optBoolean(right)) fail(403, "Rapports isolés non autorisés")
        return user
    }

    route("GET", "/api/technician/isolated-reports/options") { call ->
        isolatedUser(call, "create")
        val articles = (seed.optJSONArray("stockArticles") ?: JSONArray()).objects().map {
            JSONObject().put("id", it.getString("articleNumber")).put("label", it.optString("name")).put("type", "stock")
        }
        JSONObject().put("articleOptions", JSONArray(articles))
    }
    route("GET", "/api/technician/isolated-reports") { call ->
        val username = isolatedUser(call, "history").getString("username")
        val limit = call.query["limit"]?.toIntOrNull() ?: 300
        JSONObject().put("items", JSONArray(isolatedReports.objects().filter { it.getString("username") == username }.sortedByDescending { it.getLong("id") }.take(limit)))
    }
    route("POST", "/api/technician/isolated-reports") { call ->
        val user = isolatedUser(call, "create")
        val installation = seed.getJSONArray("installations").objects().firstOrNull { it.getLong("id") == call.body.optLong("installationId") }
            ?: fail(404, "Installation introuvable")
        if (call.body.optString("summaryText").isBlank()) fail(400, "Le résumé est obligatoire")
        val id = nextIsolatedId++
        val report = JSONObject(call.body.toString())
            .put("id", id)
            .put("reportId", "RI$id")
            .put("reportNumber", "RI$id")
            .put("username", user.getString("username"))
            .put("installationCode", installation.getString("code"))
            .put("installationName", installation.getString("name"))
            .put("sector", installation.optString("sector"))
            .put("createdAt", Instant.now().toString())
            .put("syncStatus", "Envoyé")
        isolatedReports.put(report)
        JSONObject().put("message", "Rapport isolé RI$id enregistré.").put("report", JSONObject().put("id", id).put("reportNumber", "RI$id"))
    }
}
