/*
 * Part of the backend stand-in (see StubBackend.kt): installation change requests. A user lists
 * his own; a user with the pendingRequests right lists the pending ones, approves (the change is
 * applied to the installation) or rejects them.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject

private val installationFields = listOf(
    "code", "name", "sector", "address", "postalCode", "city", "accessInfo", "observationPda", "accesBatiment", "digicode"
)

fun StubBackend.changeRequestRoutes() {
    val installations = seed.getJSONArray("installations").objects().associateBy { it.getLong("id") }
    val requests = seed.getJSONArray("changeRequests").objects()

    fun snapshot(installation: JSONObject) = JSONObject().apply {
        installationFields.forEach { put(it, installation.optString(it)) }
    }

    fun view(request: JSONObject): JSONObject {
        val installation = installations.getValue(request.getLong("installationId"))
        val requester = users.getValue(request.getString("requesterUsername"))
        return JSONObject(request.toString())
            .put("requesterName", requester.getString("fullName"))
            .put("targetInstallationCode", installation.getString("code"))
            .put("currentInstallation", request.optJSONObject("before") ?: snapshot(installation))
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
        val installation = installations.getValue(request.getLong("installationId"))
        request.put("before", snapshot(installation))
            .put("status", status)
            .put("reviewedAt", System.currentTimeMillis())
            .put("reviewerFullName", requireUser(call).getString("fullName"))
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
        val installation = installations.getValue(request.getLong("installationId"))
        review(call, request, "APPROVED")
        val changes = request.getJSONObject("requestedChanges")
        changes.keys().forEach { installation.put(it, changes.getString(it)) }
        JSONObject().put("status", "APPROVED")
    }
    route("POST", "/api/change-requests/(\\d+)/reject") { call ->
        val request = pending(call)
        review(call, request, "REJECTED")
        request.put("adminComment", call.body.optString("comment"))
        JSONObject().put("status", "REJECTED")
    }
}
