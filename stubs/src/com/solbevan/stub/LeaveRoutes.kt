/*
 * Part of the backend stand-in (see StubBackend.kt): leave and vehicle requests. A user with the
 * leaveRequest right lists, submits and cancels his leave requests; a user with the vehicleRequest
 * right checks whether a vehicle is free, books it and cancels his bookings. A vehicle reviewer
 * (vehicleRequestOptions.reviewRequests) approves or rejects bookings, and a module manager
 * (…Options.manageConfig) edits the module's e-mail settings. The rights are the keys the app
 * reads in SessionManager.permissionsFromJson.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

private val mailConfigFields = listOf("emailTo", "emailCc", "emailSubject", "emailBody", "cancelEmailSubject", "cancelEmailBody")

/** Statuses that keep a vehicle booked over their period. */
private val bookingStatuses = setOf("PENDING", "APPROVED")

fun StubBackend.leaveRoutes() {
    val leaveRequests = seed.getJSONArray("leaveRequests").objects().toMutableList()
    val vehicleRequests = seed.getJSONArray("vehicleRequests").objects().toMutableList()
    val vehicles = seed.getJSONArray("vehicles").objects()
    val leaveConfig = seed.getJSONObject("leaveRequestConfig")
    val vehicleConfig = seed.getJSONObject("vehicleRequestConfig")

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun adminAccess(user: JSONObject): JSONObject =
        user.optJSONObject("permissions")?.optJSONObject("adminAccess") ?: JSONObject()

    /** The user when adminAccess.[module] is granted, and also [option] of its options when named; 403 otherwise. */
    fun requireAccess(call: StubBackend.Call, module: String, option: String? = null): JSONObject {
        val user = requireUser(call)
        val access = adminAccess(user)
        val granted = access.optBoolean(module) &&
            (option == null || access.optJSONObject("${module}Options")?.optBoolean(option) == true)
        if (!granted) refuse(403, "Accès refusé")
        return user
    }

    fun isVehicleReviewer(user: JSONObject): Boolean {
        val access = adminAccess(user)
        return access.optBoolean("vehicleRequest") && access.optJSONObject("vehicleRequestOptions")?.optBoolean("reviewRequests") == true
    }

    /** Both instants of a period; 400 when one is not ISO-8601 or the end comes before the start. */
    fun period(start: String?, end: String?): Pair<Long, Long> {
        val startAt = runCatching { Instant.parse(start.orEmpty().trim()).toEpochMilli() }.getOrNull()
        val endAt = runCatching { Instant.parse(end.orEmpty().trim()).toEpochMilli() }.getOrNull()
        if (startAt == null || endAt == null) refuse(400, "Dates invalides")
        if (endAt < startAt) refuse(400, "La fin précède le début")
        return startAt to endAt
    }

    fun nextId(requests: List<JSONObject>): Long = (requests.maxOfOrNull { it.getLong("requestId") } ?: 0L) + 1

    /** The mail the backend would send: it goes out only when the module names a recipient. */
    fun mailResult(config: JSONObject, requestId: Long): JSONObject {
        // Nothing is mailed in this stub: mailSent only reflects a non-blank emailTo. The subject,
        // body, copy and cancel-mail fields saved through updateConfig play no part in it, and
        // submissions and cancellations get the same result.
        val sent = config.optString("emailTo").isNotBlank()
        return JSONObject()
            .put("requestId", requestId)
            .put("mailSent", sent)
            .put("mailError", if (sent) "" else "Aucun destinataire configuré")
    }

    fun updateConfig(config: JSONObject, body: JSONObject): JSONObject {
        mailConfigFields.filter(body::has).forEach { config.put(it, body.optString(it)) }
        return config
    }

    fun view(request: JSONObject): JSONObject {
        val requester = users.getValue(request.getString("requesterUsername"))
        return JSONObject(request.toString())
            .put("requesterId", requester.getLong("id"))
            .put("requesterName", requester.getString("fullName"))
            .apply { remove("requesterUsername") }
    }

    fun vehicleView(request: JSONObject): JSONObject {
        val label = vehicles.firstOrNull { it.getString("code") == request.getString("vehicleCode") }?.getString("label")
        return view(request).put("vehicleLabel", label.orEmpty())
    }

    fun find(requests: List<JSONObject>, call: StubBackend.Call): JSONObject =
        requests.firstOrNull { it.getLong("requestId") == call.params[0].toLong() } ?: refuse(404, "Demande introuvable")

    /** The bookings of the vehicle, pending or approved, whose period overlaps [startAt, endAt]. */
    fun conflicts(vehicleCode: String, startAt: Long, endAt: Long): List<JSONObject> = vehicleRequests.filter {
        it.getString("vehicleCode") == vehicleCode &&
            it.getString("status") in bookingStatuses &&
            it.getLong("startAt") < endAt && startAt < it.getLong("endAt")
    }

    /** The catalogue code of the vehicle asked for; 400 when the catalogue has none. */
    fun vehicleCode(raw: String?): String {
        val code = raw.orEmpty().trim().uppercase()
        if (vehicles.none { it.getString("code") == code }) refuse(400, "Véhicule inconnu : $code")
        return code
    }

    route("GET", "/api/leave-requests") { call ->
        val username = requireAccess(call, "leaveRequest").getString("username")
        val mine = leaveRequests.filter { it.getString("requesterUsername") == username }
        JSONObject().put("requests", JSONArray(mine.map(::view))).put("config", leaveConfig)
    }
    route("POST", "/api/leave-requests") { call ->
        val user = requireAccess(call, "leaveRequest")
        val (startAt, endAt) = period(call.body.optString("startAt"), call.body.optString("endAt"))
        val request = JSONObject()
            .put("requestId", nextId(leaveRequests))
            .put("requesterUsername", user.getString("username"))
            .put("startAt", startAt)
            .put("endAt", endAt)
            .put("status", "PENDING")
            .put("createdAt", System.currentTimeMillis())
        leaveRequests += request
        seed.getJSONArray("leaveRequests").put(request) // the planning shows leaves from there
        mailResult(leaveConfig, request.getLong("requestId"))
    }
    route("POST", "/api/leave-requests/(\\d+)/cancel") { call ->
        val username = requireAccess(call, "leaveRequest").getString("username")
        val request = find(leaveRequests, call)
        if (request.getString("requesterUsername") != username) refuse(403, "Demande d'un autre utilisateur")
        if (request.getString("status") != "PENDING") refuse(409, "Seule une demande en attente peut être annulée")
        request.put("status", "CANCELLED").put("cancelledAt", System.currentTimeMillis())
        mailResult(leaveConfig, request.getLong("requestId"))
    }
    route("PUT", "/api/leave-requests/config") { call ->
        requireAccess(call, "leaveRequest", "manageConfig")
        updateConfig(leaveConfig, call.body).put("updatedAt", System.currentTimeMillis())
    }

    route("GET", "/api/vehicle-requests") { call ->
        val user = requireAccess(call, "vehicleRequest")
        val mine = vehicleRequests.filter { it.getString("requesterUsername") == user.getString("username") }
        val toReview = if (isVehicleReviewer(user)) vehicleRequests else emptyList()
        JSONObject()
            .put("myRequests", JSONArray(mine.map(::vehicleView)))
            .put("reviewRequests", JSONArray(toReview.map(::vehicleView)))
            .put("vehicles", JSONArray(vehicles))
            .put("config", vehicleConfig)
    }
    route("GET", "/api/vehicle-requests/availability") { call ->
        requireAccess(call, "vehicleRequest")
        val code = vehicleCode(call.query["vehicleCode"])
        val (startAt, endAt) = period(call.query["startAt"], call.query["endAt"])
        val taken = conflicts(code, startAt, endAt)
        JSONObject()
            .put("available", taken.isEmpty())
            .put("message", if (taken.isEmpty()) "Véhicule disponible." else "Véhicule déjà réservé sur cette plage (${taken.size}).")
            .put("conflicts", JSONArray(taken.map(::vehicleView)))
    }
    route("POST", "/api/vehicle-requests") { call ->
        val user = requireAccess(call, "vehicleRequest")
        val code = vehicleCode(call.body.optString("vehicleCode"))
        val (startAt, endAt) = period(call.body.optString("startAt"), call.body.optString("endAt"))
        if (conflicts(code, startAt, endAt).isNotEmpty()) refuse(409, "Véhicule déjà réservé sur cette plage")
        val request = JSONObject()
            .put("requestId", nextId(vehicleRequests))
            .put("requesterUsername", user.getString("username"))
            .put("vehicleCode", code)
            .put("startAt", startAt)
            .put("endAt", endAt)
            .put("status", "PENDING")
            .put("createdAt", System.currentTimeMillis())
        vehicleRequests += request
        JSONObject().put("requestId", request.getLong("requestId")).put("status", "PENDING").put("message", "Demande véhicule enregistrée.")
    }
    route("POST", "/api/vehicle-requests/(\\d+)/review") { call ->
        val user = requireUser(call)
        if (!isVehicleReviewer(user)) refuse(403, "Accès refusé")
        val request = find(vehicleRequests, call)
        if (request.getString("status") != "PENDING") refuse(409, "Demande déjà traitée")
        val status = if (call.body.optBoolean("approve")) "APPROVED" else "REJECTED"
        request.put("status", status)
            .put("reviewedAt", System.currentTimeMillis())
            .put("reviewerName", user.getString("fullName"))
            .put("reviewComment", call.body.optString("comment"))
        val message = if (status == "APPROVED") "Demande véhicule validée." else "Demande véhicule refusée."
        JSONObject().put("requestId", request.getLong("requestId")).put("status", status).put("message", message)
    }
    route("POST", "/api/vehicle-requests/(\\d+)/cancel") { call ->
        val username = requireAccess(call, "vehicleRequest").getString("username")
        val request = find(vehicleRequests, call)
        if (request.getString("requesterUsername") != username) refuse(403, "Demande d'un autre utilisateur")
        // The app offers to cancel a booking still pending or already approved (VehicleRequestItem.canCancel).
        if (request.getString("status") !in bookingStatuses) refuse(409, "Cette demande ne peut plus être annulée")
        request.put("status", "CANCELLED").put("cancelledAt", System.currentTimeMillis())
        JSONObject().put("requestId", request.getLong("requestId")).put("status", "CANCELLED").put("message", "Demande véhicule annulée.")
    }
    route("PUT", "/api/vehicle-requests/config") { call ->
        requireAccess(call, "vehicleRequest", "manageConfig")
        updateConfig(vehicleConfig, call.body)
    }
}
