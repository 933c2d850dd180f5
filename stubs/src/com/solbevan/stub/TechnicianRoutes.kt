/*
 * Part of the backend stand-in (see StubBackend.kt): the technician's own work. He lists his
 * interventions and work orders, pending or done (history), and sends the report that closes one;
 * he sends maintenance reports, one installation or a batch, and lists those he has sent; he
 * opens, saves and completes the safety studies planned for him. Lists of interventions and work
 * orders come as {"rows": [...]}, the others as {"items": [...]}, in the keys the app's
 * Technician*RemoteParser objects read.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

fun StubBackend.technicianRoutes() {
    val installations = seed.getJSONArray("installations").objects().associateBy { it.getLong("id") }
    // Read live: interventions created or seeded as done later (TechnicianInterventionRoutes) are listed too.
    val interventions = object : AbstractList<JSONObject>() {
        val rows = seed.optJSONArray("interventions") ?: JSONArray().also { seed.put("interventions", it) }
        override val size get() = rows.length()
        override fun get(index: Int): JSONObject = rows.getJSONObject(index)
    }
    // Read live: work orders created later (TechnicianWorkRoutes) are listed too.
    val workOrders = object : AbstractList<JSONObject>() {
        val rows = seed.optJSONArray("workOrders") ?: JSONArray().also { seed.put("workOrders", it) }
        override val size get() = rows.length()
        override fun get(index: Int): JSONObject = rows.getJSONObject(index)
    }
    val schedules = (seed.optJSONArray("safetyStudies") ?: JSONArray()).objects()
    val studies = mutableListOf<JSONObject>()
    val maintenanceReports = maintenanceReportStore()
    var nextStudyId = 3001L
    var nextReportNumber = 5001L

    fun fail(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun limitOf(call: StubBackend.Call, default: Int) = call.query["limit"]?.toIntOrNull() ?: default

    fun installation(id: Long) = installations[id] ?: fail(404, "Installation introuvable")

    fun operator(username: String): JSONObject {
        val user = users.getValue(username)
        return JSONObject().put("id", user.getLong("id")).put("code", username).put("name", user.getString("fullName"))
    }

    /** The seed item with this id, once the caller is known to be the one it is assigned to. */
    fun owned(items: List<JSONObject>, call: StubBackend.Call, missing: String, foreign: String): JSONObject {
        val username = requireUser(call).getString("username")
        val item = items.firstOrNull { it.getLong("id") == call.params[0].toLong() } ?: fail(404, missing)
        if (item.getString("assignee") != username) fail(403, foreign)
        return item
    }

    /** The line an accepted report adds to an intervention or work order. */
    fun reportLine(item: JSONObject): JSONArray {
        val report = item.optJSONObject("report") ?: return JSONArray()
        val assignee = operator(item.getString("assignee"))
        return JSONArray().put(
            JSONObject()
                .put("title", item.optString("title"))
                .put("startedAt", report.optString("startedAt"))
                .put("finishedAt", report.optString("finishedAt"))
                .put("operatorCode", assignee.getString("code"))
                .put("operatorName", assignee.getString("name"))
                .put("resolution", report.optString("resolutionText").ifBlank { report.optString("workDone") })
                .put("observations", report.optString("observationsText"))
                .put("signerName", report.optString("signerName"))
                .put("finalized", true)
        )
    }

    /** An intervention or a work order as the app reads it, list row and detail alike. */
    fun view(item: JSONObject): JSONObject {
        val done = item.getString("status") == "DONE"
        return JSONObject()
            .put("id", item.getLong("id"))
            .put("number", item.optString("number"))
            .put("title", item.optString("title"))
            .put("typeLabel", item.optString("typeLabel"))
            .put("date", item.optString("date"))
            .put("status", item.getString("status"))
            .put("statusBucket", if (done) "history" else "pending")
            .put("statusLabel", if (done) "Terminée" else "En attente")
            .put("canValidateReport", !done)
            .put("installation", installation(item.getLong("installationId")))
            .put("operator", operator(item.getString("assignee")))
            .put("lines", reportLine(item))
    }

    /** The caller's items in the asked bucket: pending, or history for status=history. */
    fun bucketOf(items: List<JSONObject>, call: StubBackend.Call): List<JSONObject> {
        val username = requireUser(call).getString("username")
        val wanted = if (call.query["status"] == "history") "DONE" else "PENDING"
        return items.filter { it.getString("assignee") == username && it.getString("status") == wanted }
            .sortedByDescending { it.optString("date") }
            .take(limitOf(call, 200))
    }

    /** Stores the report body on the item and moves it to history; a second report is refused. */
    fun acceptReport(item: JSONObject, call: StubBackend.Call, alreadyReported: String) {
        if (item.getString("status") == "DONE") fail(409, alreadyReported)
        item.put("report", call.body).put("status", "DONE").put("reportedAt", Instant.now().toString())
    }

    route("GET", "/api/technician/interventions") { call ->
        JSONObject().put("rows", JSONArray(bucketOf(interventions, call).map(::view)))
    }
    route("GET", "/api/technician/interventions/summary") { call ->
        val username = requireUser(call).getString("username")
        val pending = interventions.filter { it.getString("assignee") == username && it.getString("status") == "PENDING" }
        JSONObject()
            .put("pendingCount", pending.size)
            .put("rows", JSONArray(pending.map(::view)))
            .put("fingerprint", pending.joinToString(",") { it.getLong("id").toString() })
    }
    route("GET", "/api/technician/interventions/(\\d+)") { call ->
        val item = transferredAway(call) ?: owned(interventions, call, "Intervention introuvable", "Cette intervention est assignée à un autre technicien")
        JSONObject().put("intervention", interventionDetail(view(item), item, requireUser(call).getString("username")))
    }
    route("POST", "/api/technician/interventions/(\\d+)/report") { call ->
        val item = owned(interventions, call, "Intervention introuvable", "Cette intervention est assignée à un autre technicien")
        acceptReport(item, call, "Rapport déjà envoyé pour cette intervention")
        JSONObject().put("message", "Rapport d'intervention enregistré.").put("intervention", view(item))
    }

    route("GET", "/api/technician/work-orders") { call ->
        JSONObject().put("rows", JSONArray(bucketOf(workOrders, call).map(::view)))
    }
    route("GET", "/api/technician/work-orders/(\\d+)") { call ->
        val item = owned(workOrders, call, "Ordre de travail introuvable", "Cet ordre de travail est assigné à un autre technicien")
        JSONObject().put("workOrder", view(item))
    }
    route("POST", "/api/technician/work-orders/(\\d+)/report") { call ->
        val item = owned(workOrders, call, "Ordre de travail introuvable", "Cet ordre de travail est assigné à un autre technicien")
        acceptReport(item, call, "Rapport déjà envoyé pour cet ordre de travail")
        JSONObject().put("message", "Rapport d'ordre de travail enregistré.").put("workOrder", view(item))
    }

    /** The report as the done list shows it. */
    fun doneView(report: JSONObject): JSONObject {
        val target = installation(report.getLong("installationId"))
        val author = operator(report.getString("username"))
        return JSONObject()
            .put("reportId", report.getLong("reportId").toString())
            .put("reportNumber", report.getString("reportNumber"))
            .put("installationId", target.getLong("id"))
            .put("installationCode", target.getString("code"))
            .put("installationName", target.getString("name"))
            .put("sector", target.optString("sector"))
            .put("postalCode", target.optString("postalCode"))
            .put("city", target.optString("city"))
            .put("eventDate", report.getString("reportDate"))
            .put("sourceMode", report.optString("source"))
            .put("sourceLabel", "Application")
            .put("operatorCode", author.getString("code"))
            .put("operatorName", author.getString("name"))
            .put("status", "Envoyé")
    }

    /** The installation with its last maintenance, as a submit answer hands it back. */
    fun maintainedInstallation(installationId: Long): JSONObject {
        val last = maintenanceReports.lastOrNull { it.getLong("installationId") == installationId }
        return JSONObject(installation(installationId).toString())
            .put("lastMaintenanceDate", last?.getString("reportDate").orEmpty())
            .put("lastMaintenanceLabel", last?.let { "Dernier entretien : ${it.getString("reportDate")}" }.orEmpty())
    }

    /**
     * Records one maintenance report. Any technician may maintain any installation (the app also
     * reports on installations found outside his list), but only once per installation and day.
     */
    fun recordMaintenance(username: String, installationId: Long, body: JSONObject): JSONObject {
        installation(installationId)
        val reportDate = body.optString("reportDate").ifBlank { Instant.now().toString() }
        val day = reportDate.take(10)
        if (maintenanceReports.any { it.getLong("installationId") == installationId && it.getString("reportDate").take(10) == day }) {
            fail(409, "Maintenance déjà enregistrée pour cette installation le $day")
        }
        val report = JSONObject(body.toString())
            .put("installationId", installationId)
            .put("username", username)
            .put("reportDate", reportDate)
            .put("reportId", nextReportNumber)
            .put("reportNumber", "RM${nextReportNumber++}")
        maintenanceReports += report
        return report
    }

    route("POST", "/api/technician/maintenance/reports") { call ->
        val username = requireUser(call).getString("username")
        val report = recordMaintenance(username, call.body.getLong("installationId"), call.body)
        JSONObject()
            .put("message", "Rapport de maintenance enregistré.")
            .put("installation", maintainedInstallation(report.getLong("installationId")))
            .put("report", JSONObject().put("reportNumber", report.getString("reportNumber")))
    }
    route("POST", "/api/technician/maintenance/reports/batch") { call ->
        val username = requireUser(call).getString("username")
        val ids = call.body.optJSONArray("installationIds") ?: JSONArray()
        if (ids.length() == 0) fail(400, "Aucune installation sélectionnée")
        // Each installation succeeds or fails on its own; the answer counts both.
        val results = (0 until ids.length()).map { index ->
            val installationId = ids.getLong(index)
            try {
                val report = recordMaintenance(username, installationId, call.body)
                JSONObject()
                    .put("installationId", installationId)
                    .put("success", true)
                    .put("report", JSONObject().put("reportNumber", report.getString("reportNumber")))
                    .put("installation", maintainedInstallation(installationId))
            } catch (refused: StubBackend.Reply) {
                JSONObject()
                    .put("installationId", installationId)
                    .put("success", false)
                    .put("message", (refused.body as JSONObject).getString("message"))
            }
        }
        val successCount = results.count { it.getBoolean("success") }
        JSONObject()
            .put("message", "$successCount rapport(s) de maintenance enregistré(s) sur ${results.size}.")
            .put("successCount", successCount)
            .put("failureCount", results.size - successCount)
            .put("results", JSONArray(results))
    }
    route("GET", "/api/technician/maintenance/done") { call ->
        val username = requireUser(call).getString("username")
        val mine = maintenanceReports.filter { it.getString("username") == username }
            .sortedByDescending { it.getLong("reportId") }
            .take(limitOf(call, 300))
        JSONObject().put("items", JSONArray(mine.map(::doneView)))
    }

    fun studyOperator(username: String): JSONObject {
        val assignee = operator(username)
        return JSONObject()
            .put("operatorId", assignee.getLong("id"))
            .put("operatorCode", assignee.getString("code"))
            .put("operatorName", assignee.getString("name"))
    }

    fun schedule(scheduleId: Long) = schedules.firstOrNull { it.getLong("scheduleId") == scheduleId }

    fun studyView(study: JSONObject): JSONObject {
        val plan = schedule(study.getLong("scheduleId"))!!
        return JSONObject()
            .put("id", study.getLong("id"))
            .put("scheduleId", study.getLong("scheduleId"))
            .put("status", study.getString("status"))
            .put("startedAt", study.optString("startedAt"))
            .put("completedAt", study.optString("completedAt"))
            .put("nextDate", plan.optString("nextDate"))
            .put("lastDate", plan.optString("lastDate"))
            .put("sourceMode", "server")
            .put("installation", installation(plan.getLong("installationId")))
            .put("operator", studyOperator(plan.getString("assignee")))
            .put("observations", study.optString("observations"))
            .put("floor", study.optString("floor"))
            .put("signer", study.optString("signer"))
            .put("checklistItems", study.optJSONArray("checklistItems") ?: JSONArray())
    }

    /** A planned study still to do: the open study on it when one is started. */
    fun todoView(plan: JSONObject): JSONObject {
        val open = studies.firstOrNull { it.getLong("scheduleId") == plan.getLong("scheduleId") && it.getString("status") == "IN_PROGRESS" }
        return JSONObject()
            .put("id", open?.getLong("id") ?: 0L)
            .put("scheduleId", plan.getLong("scheduleId"))
            .put("nextDate", plan.optString("nextDate"))
            .put("lastDate", plan.optString("lastDate"))
            .put("status", if (open != null) "IN_PROGRESS" else "TODO")
            .put("sourceMode", "server")
            .put("installation", installation(plan.getLong("installationId")))
            .put("operator", studyOperator(plan.getString("assignee")))
    }

    fun completed(scheduleId: Long) = studies.any { it.getLong("scheduleId") == scheduleId && it.getString("status") == "COMPLETED" }

    route("GET", "/api/technician/safety-studies") { call ->
        val username = requireUser(call).getString("username")
        // view=all lists every technician's studies (the app counts them per installation).
        val plans = schedules.filter { call.query["view"] == "all" || it.getString("assignee") == username }
        val rows = if (call.query["status"] == "history") {
            val planIds = plans.map { it.getLong("scheduleId") }.toSet()
            studies.filter { it.getString("status") == "COMPLETED" && it.getLong("scheduleId") in planIds }
                .sortedByDescending { it.optString("completedAt") }
                .map(::studyView)
        } else {
            plans.filterNot { completed(it.getLong("scheduleId")) }.sortedBy { it.optString("nextDate") }.map(::todoView)
        }
        JSONObject().put("items", JSONArray(rows.take(limitOf(call, 300))))
    }

    /** The caller's study with this id, still open unless [open] is false. */
    fun ownedStudy(call: StubBackend.Call, open: Boolean = true): JSONObject {
        val username = requireUser(call).getString("username")
        val study = studies.firstOrNull { it.getLong("id") == call.params[0].toLong() } ?: fail(404, "Étude de sécurité introuvable")
        if (schedule(study.getLong("scheduleId"))!!.getString("assignee") != username) {
            fail(403, "Cette étude de sécurité est assignée à un autre technicien")
        }
        if (open && study.getString("status") == "COMPLETED") fail(409, "Étude de sécurité déjà finalisée")
        return study
    }

    fun applyDraft(study: JSONObject, body: JSONObject) {
        listOf("observations", "floor", "signer").forEach { key -> if (body.has(key)) study.put(key, body.optString(key)) }
        body.optJSONArray("checklistItems")?.let { items ->
            // An item added on the device comes without an id: it gets the study's next one.
            items.objects().filter { it.optLong("id") <= 0L }.forEach { item ->
                item.put("id", maxOf(study.getLong("id") * 100, items.objects().maxOf { it.optLong("id") }) + 1)
            }
            study.put("checklistItems", items)
        }
    }

    fun mutation(message: String, study: JSONObject) =
        JSONObject().put("ok", true).put("message", message).put("study", studyView(study))

    route("GET", "/api/technician/safety-studies/(\\d+)") { call ->
        JSONObject().put("study", studyView(ownedStudy(call, open = false)))
    }
    route("POST", "/api/technician/safety-studies") { call ->
        val username = requireUser(call).getString("username")
        val plan = schedule(call.body.getLong("scheduleId")) ?: fail(404, "Étude de sécurité planifiée introuvable")
        if (plan.getString("assignee") != username) fail(403, "Cette étude de sécurité est assignée à un autre technicien")
        if (completed(plan.getLong("scheduleId"))) fail(409, "Étude de sécurité déjà finalisée")
        // Opening a study already started on this schedule resumes it rather than starting another.
        studies.firstOrNull { it.getLong("scheduleId") == plan.getLong("scheduleId") && it.getString("status") == "IN_PROGRESS" }
            ?.let { return@route mutation("Étude de sécurité reprise.", it) }
        val studyId = nextStudyId++
        val template = (plan.optJSONArray("checklist") ?: JSONArray()).objects()
        val study = JSONObject()
            .put("id", studyId)
            .put("scheduleId", plan.getLong("scheduleId"))
            .put("status", "IN_PROGRESS")
            .put("startedAt", call.body.optString("startedAt").ifBlank { Instant.now().toString() })
            .put("observations", call.body.optString("observations"))
            .put("checklistItems", JSONArray(template.mapIndexed { index, item ->
                JSONObject(item.toString())
                    .put("id", studyId * 100 + index + 1)
                    .put("sortIndex", index + 1)
                    .put("concerned", true)
                    .put("correct", true)
                    .put("comment", "")
            }))
        studies += study
        mutation("Étude de sécurité ouverte.", study)
    }
    route("PATCH", "/api/technician/safety-studies/(\\d+)") { call ->
        val study = ownedStudy(call)
        applyDraft(study, call.body)
        mutation("Brouillon de l'étude enregistré.", study)
    }
    route("POST", "/api/technician/safety-studies/(\\d+)/complete") { call ->
        val study = ownedStudy(call)
        applyDraft(study, call.body)
        val completedAt = call.body.optString("completedAt").ifBlank { Instant.now().toString() }
        study.put("status", "COMPLETED").put("completedAt", completedAt)
        schedule(study.getLong("scheduleId"))!!.put("lastDate", completedAt)
        mutation("Étude de sécurité finalisée.", study)
    }
}
