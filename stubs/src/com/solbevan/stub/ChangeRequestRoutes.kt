/*
 * Part of the backend stand-in (see StubBackend.kt): installation change requests. A user submits
 * a creation or an edit of an installation (applied at once when his permissions auto-approve
 * global changes) and lists his own; a user with the pendingRequests right lists the pending ones,
 * approves (the change is applied to the installation, or the installation created) or rejects
 * them.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the seeded installations (by id) and change requests in mutable collections and serves
 * routes to submit, list, approve and reject requests. A submission keeps only the draft's listed
 * fields that differ from the installation and stores the request as PENDING; if the user's
 * permissions set autoApproveGlobalChanges, it is reviewed and applied at once. Approval and
 * rejection both go through pending, which checks the pendingRequests right and the PENDING
 * status, then review, which records a "before" snapshot when an installation exists. Approval
 * then calls apply, which writes the fields and, for a creation, first adds an installation with
 * the next id.
 */
private val installationFields = listOf(
    "code", "name", "sector", "address", "postalCode", "city", "accessInfo", "observationPda", "accesBatiment", "digicode"
)

fun StubBackend.changeRequestRoutes() {
    val installations = seed.getJSONArray("installations").objects().associateBy { it.getLong("id") }.toMutableMap()
    val requests = seed.getJSONArray("changeRequests").objects().toMutableList()

    fun snapshot(installation: JSONObject) = JSONObject().apply {
        installationFields.forEach { put(it, installation.optString(it)) }
    }

    /** A creation request names no installation until it is approved; it shows the code it asks for. */
    fun view(request: JSONObject): JSONObject {
        val installation = installations[request.optLong("installationId")]
        val requester = users.getValue(request.getString("requesterUsername"))
        return JSONObject(request.toString())
            .put("requesterName", requester.getString("fullName"))
            .put("targetInstallationCode", installation?.getString("code") ?: request.getJSONObject("requestedChanges").optString("code"))
            .put("currentInstallation", request.optJSONObject("before") ?: installation?.let(::snapshot) ?: JSONObject())
    }

    fun pending(call: StubBackend.Call): JSONObject {
        requireRight(call, "pendingRequests")
        val request = requests.firstOrNull { it.getLong("requestId") == call.params[0].toLong() }
            ?: throw StubBackend.Reply(404, JSONObject().put("message", "Demande introuvable"))
        if (request.getString("status") != "PENDING") {
            throw StubBackend.Reply(409, JSONObject().put("message", "Demande déjà traitée"))
        }
        return request
    }

    fun review(call: StubBackend.Call, request: JSONObject, status: String) {
        installations[request.optLong("installationId")]?.let { request.put("before", snapshot(it)) }
        request.put("status", status)
            .put("reviewedAt", System.currentTimeMillis())
            .put("reviewerFullName", requireUser(call).getString("fullName"))
    }

    /** Applies the requested fields; a creation request first creates the installation it names. */
    fun apply(request: JSONObject): JSONObject {
        val installation = installations[request.optLong("installationId")] ?: JSONObject().also { created ->
            val id = (installations.keys.maxOrNull() ?: 0L) + 1
            installationFields.forEach { created.put(it, "") }
            created.put("id", id)
            seed.getJSONArray("installations").put(created)
            installations[id] = created
            request.put("installationId", id)
        }
        val changes = request.getJSONObject("requestedChanges")
        changes.keys().forEach { installation.put(it, changes.getString(it)) }
        return installation
    }

    /**
     * The draft's summary fields that differ from the installation (all non-blank ones for a
     * creation); 400 when there is none, 404 for an unknown installation.
     */
    route("POST", "/api/change-requests") { call ->
        val user = requireUser(call)
        val requestType = call.body.optString("requestType")
        val draft = call.body.optJSONObject("draft")
            ?: throw StubBackend.Reply(400, JSONObject().put("message", "Brouillon manquant"))
        val installation = when (requestType) {
            "CREATE" -> null
            "UPDATE" -> installations[call.body.optLong("installationId")]
                ?: throw StubBackend.Reply(404, JSONObject().put("message", "Installation introuvable"))
            else -> throw StubBackend.Reply(400, JSONObject().put("message", "Type de demande inconnu : $requestType"))
        }
        val changes = JSONObject()
        installationFields.filter(draft::has).forEach { field ->
            val value = draft.optString(field).trim()
            val changed = if (installation == null) value.isNotEmpty() else value != installation.optString(field)
            if (changed) changes.put(field, value)
        }
        if (changes.length() == 0) throw StubBackend.Reply(400, JSONObject().put("message", "Aucune modification"))
        if (installation == null && changes.optString("code").isEmpty()) {
            throw StubBackend.Reply(400, JSONObject().put("message", "Code d'installation manquant"))
        }
        val request = JSONObject()
            .put("requestId", (requests.maxOfOrNull { it.getLong("requestId") } ?: 0L) + 1)
            .put("requesterUsername", user.getString("username"))
            .put("requestType", requestType)
            .put("summary", if (installation == null) "Création de ${changes.getString("code")}" else "Modification : ${changes.keys().asSequence().joinToString(", ")}")
            .put("status", "PENDING")
            .put("createdAt", System.currentTimeMillis())
            .put("requestedChanges", changes)
        installation?.let { request.put("installationId", it.getLong("id")) }
        requests += request
        val autoApproved = user.optJSONObject("permissions")?.optBoolean("autoApproveGlobalChanges") == true
        if (autoApproved) {
            review(call, request, "APPROVED")
            apply(request)
        }
        JSONObject()
            .put("requestId", request.getLong("requestId"))
            .put("status", request.getString("status"))
            .put("autoApproved", autoApproved)
            .put("targetInstallationId", request.optLong("installationId"))
    }
    route("GET", "/api/change-requests/mine") { call ->
        val username = requireUser(call).getString("username")
        val limit = call.query["limit"]?.toInt() ?: 200
        val mine = requests.filter { it.getString("requesterUsername") == username }
            .sortedByDescending { it.getLong("createdAt") }
            .take(limit)
        JSONObject().put("items", JSONArray(mine.map(::view)))
    }
    route("GET", "/api/change-requests/pending") { call ->
        requireRight(call, "pendingRequests")
        JSONObject().put("items", JSONArray(requests.filter { it.getString("status") == "PENDING" }.map(::view)))
    }
    route("POST", "/api/change-requests/(\\d+)/approve") { call ->
        val request = pending(call)
        review(call, request, "APPROVED")
        apply(request)
        JSONObject().put("status", "APPROVED")
    }
    route("POST", "/api/change-requests/(\\d+)/reject") { call ->
        val request = pending(call)
        review(call, request, "REJECTED")
        request.put("adminComment", call.body.optString("comment"))
        JSONObject().put("status", "REJECTED")
    }
}
