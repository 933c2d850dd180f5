/*
 * Part of the backend stand-in (see StubBackend.kt): the maintenance visits a technician prepares.
 * At start the seeded visits ("maintenanceVisits") give the installations their maintenance
 * schedule (theoretical date counted in days from today, yearly target, visits done, assigned
 * technician). A technician with the technicianMenuOptions.maintenance right opens an
 * installation's draft report (its checklist from "maintenanceChecklist", its apparatus from the
 * installation and its "technicalData" summary), its opening alerts
 * (what is still pending on it: interventions, work orders, reminders) and the reports sent on it
 * (by installation or by reference). Reports themselves are sent and listed by TechnicianRoutes.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.WeakHashMap

private val maintenanceReportStores = WeakHashMap<StubBackend, MutableList<JSONObject>>()

/** The maintenance reports this backend has received, shared by the routes that send and read them. */
internal fun StubBackend.maintenanceReportStore(): MutableList<JSONObject> =
    synchronized(maintenanceReportStores) { maintenanceReportStores.getOrPut(this) { mutableListOf() } }

internal fun StubBackend.technicianMaintenanceRoutes() {
    val installations = seed.getJSONArray("installations").objects().associateBy { it.getLong("id") }
    val visits = (seed.optJSONArray("maintenanceVisits") ?: JSONArray()).objects()
    val checklist = seed.optJSONArray("maintenanceChecklist") ?: JSONArray()
    val technicalData = seed.optJSONObject("technicalData") ?: JSONObject()
    val reports = maintenanceReportStore()
    val today = LocalDate.now()

    visits.forEach { visit ->
        installations[visit.getLong("installationId")]
            ?.put("theoreticalDate", today.plusDays(visit.getLong("inDays")).toString())
            ?.put("maintenanceVisitsTarget", visit.optString("visitsTarget"))
            ?.put("maintenanceDoneThisYear", visit.optString("doneThisYear"))
            ?.put("maintenanceContractActive", true)
            ?.put("assignedTechnicianCode", visit.optString("assignee"))
    }

    fun fail(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    /** The caller when his technician menu grants maintenance access; 403 otherwise. */
    fun requireMaintenance(call: StubBackend.Call): JSONObject {
        val user = requireUser(call)
        val access = user.optJSONObject("permissions")?.optJSONObject("adminAccess")
        val maintenance = access?.optJSONObject("technicianMenuOptions")?.optJSONObject("maintenance")
        if (access?.optBoolean("technicianMenu") != true || maintenance?.optBoolean("access") != true) fail(403, "Accès refusé")
        return user
    }

    fun installation(id: Long) = installations[id] ?: fail(404, "Installation introuvable")

    /** The installation's apparatus: code, name and contract from its technical summary, and its address. */
    fun apparatus(installation: JSONObject): JSONObject {
        val summary = technicalData.optJSONObject(installation.getLong("id").toString())?.optJSONObject("summary") ?: JSONObject()
        return JSONObject()
            .put("code", summary.optString("apparatusCode"))
            .put("reference", summary.optString("apparatusName"))
            .put("contractNumber", summary.optString("contractNumber"))
            .put("address", installation.optString("address"))
            .put("postalCode", installation.optString("postalCode"))
            .put("city", installation.optString("city"))
    }

    fun payload(installation: JSONObject, draft: JSONObject) = JSONObject()
        .put("installationId", installation.getLong("id"))
        .put("installationCode", installation.getString("code"))
        .put("installationName", installation.getString("name"))
        .put("draft", draft)
        .put(
            "context",
            JSONObject()
                .put("installation", installation)
                .put("apparatus", apparatus(installation))
                .put("phoneCheckOptions", JSONArray())
        )

    route("GET", "/api/technician/maintenance/(\\d+)/draft") { call ->
        requireMaintenance(call)
        val target = installation(call.params[0].toLong())
        val items = JSONArray(checklist.objects().map { line ->
            JSONObject().put("id", line.getString("code")).put("description", line.getString("description")).put("checked", false)
        })
        payload(target, JSONObject().put("reportDate", today.toString()).put("checklistItems", items))
    }

    route("GET", "/api/technician/maintenance/(\\d+)/opening-alerts") { call ->
        val username = requireMaintenance(call).getString("username")
        val installationId = call.params[0].toLong()
        installation(installationId)
        fun pending(key: String) = (seed.optJSONArray(key) ?: JSONArray()).objects().filter {
            it.optLong("installationId") == installationId && it.optString("assignee") == username && it.optString("status") != "DONE"
        }
        val alerts = listOf(
            "intervention_pending" to pending("interventions"),
            "work_order_pending" to pending("workOrders"),
            "reminder_pending" to pending("reminders"),
        ).filter { it.second.isNotEmpty() }.map { (type, items) ->
            JSONObject().put("type", type).put("count", items.size)
                .put("details", JSONArray(items.map { it.optString("title") }))
        }
        JSONObject().put("items", JSONArray(alerts))
    }

    /** A sent report as the report screen reads it back, read-only. */
    fun history(report: JSONObject) = payload(installation(report.getLong("installationId")), report)

    route("GET", "/api/technician/maintenance/history/by-reference") { call ->
        requireMaintenance(call)
        val reportId = call.query["reportId"].orEmpty()
        val report = reports.firstOrNull { reportId.isNotBlank() && it.getLong("reportId").toString() == reportId }
            ?: fail(404, "Rapport introuvable")
        history(report)
    }

    route("GET", "/api/technician/maintenance/(\\d+)/history") { call ->
        requireMaintenance(call)
        val installationId = call.params[0].toLong()
        val reportId = call.query["reportId"]?.toLongOrNull()
        val report = reports.lastOrNull {
            it.getLong("installationId") == installationId && (reportId == null || it.getLong("reportId") == reportId)
        } ?: fail(404, "Aucun rapport pour cette installation")
        history(report)
    }
}
