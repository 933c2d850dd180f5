/*
 * Part of the backend stand-in (see StubBackend.kt): labour statistics. Every figure is computed
 * from the seeded reports (statisticsReports), limited to the technicians the user's statistics
 * access shows: SELF his own name, ALL everyone, CUSTOM (or TECHNICIANS) the allowed names; NONE
 * is refused. Admins (role ADMIN) trigger the BINSA export of a year and read its status; the
 * export runs until the next status read, which finishes it.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant

/** Category of the labour details -> hours field of a report and the label sent with it. */
private val laborCategories = mapOf(
    "main" to ("mainHours" to "Heures normales"),
    "piquet" to ("piquetHours" to "Heures de piquet"),
    "night" to ("nightHours" to "Heures de nuit")
)

/** Category of the report details -> report type it keeps (null: all) and its label. */
private val reportCategories = mapOf(
    "all" to (null to "Rapports"),
    "maintenance" to ("maintenance" to "Entretiens"),
    "intervention" to ("intervention" to "Interventions"),
    "workorder" to ("workOrder" to "Bons de travail"),
    "isolated" to ("isolated" to "Rapports isolés"),
    "safetystudy" to ("safetyStudy" to "Études de sécurité")
)

/** Main, on-call and night hours of a report. */
internal fun reportHours(report: JSONObject): Double =
    report.optDouble("mainHours", 0.0) + report.optDouble("piquetHours", 0.0) + report.optDouble("nightHours", 0.0)

internal fun reportYear(report: JSONObject): Int = report.getString("reportDate").take(4).toInt()

fun StubBackend.statisticsRoutes() {
    val reports = seed.getJSONArray("statisticsReports").objects()
    var exportRunningYear: Int? = null
    var exportMessage = ""

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    /** The user's statistics access as the app normalises it: mode and allowed names. */
    fun access(user: JSONObject): Pair<String, List<String>> {
        val fromPermissions = user.optJSONObject("permissions")?.optJSONObject("statisticsAccess")
        val raw = fromPermissions?.takeIf { it.optString("mode").isNotBlank() && it.optString("mode").uppercase() != "NONE" }
            ?: user.optJSONObject("statisticsAccess") ?: fromPermissions ?: JSONObject()
        val names = raw.optJSONArray("allowedTechnicians")?.let { array -> (0 until array.length()).map { array.optString(it).trim() } }
            .orEmpty().filter { it.isNotBlank() }
        var mode = raw.optString("mode").trim().uppercase().ifBlank { "NONE" }
        if (mode == "TECHNICIANS") mode = "CUSTOM"
        if (mode == "NONE" && names.isNotEmpty()) mode = "CUSTOM"
        if (mode == "CUSTOM" && names.isEmpty()) mode = "NONE"
        return mode to names
    }

    /** The seeded reports of [year] the signed-in user may see; 403 for a user without statistics. */
    fun visibleReports(call: StubBackend.Call, year: Int): List<JSONObject> {
        val user = requireUser(call)
        val (mode, names) = access(user)
        val visible: (String) -> Boolean = when (mode) {
            "ALL" -> { _ -> true }
            "SELF" -> { name -> name.equals(user.getString("fullName"), ignoreCase = true) }
            "CUSTOM" -> { name -> names.any { it.equals(name, ignoreCase = true) } }
            else -> refuse(403, "Accès refusé aux statistiques")
        }
        return reports.filter { reportYear(it) == year && visible(it.getString("technicien")) }
    }

    fun year(call: StubBackend.Call): Int = call.query["year"]?.toIntOrNull() ?: refuse(400, "Année manquante")

    /** The reports of one folder; 403 when the user sees none of its technician's reports at all. */
    fun folderReports(call: StubBackend.Call): List<JSONObject> {
        val folder = call.query["folder"].orEmpty().trim()
        val inFolder = visibleReports(call, year(call)).filter { it.getString("folder") == folder }
        if (inFolder.isEmpty() && reports.any { it.getString("folder") == folder && reportYear(it) == year(call) }) {
            refuse(403, "Accès refusé à ce dossier")
        }
        return inFolder
    }

    fun count(list: List<JSONObject>, type: String) = list.count { it.getString("reportType") == type }
    fun hours(list: List<JSONObject>, type: String) = list.filter { it.getString("reportType") == type }.sumOf(::reportHours)

    fun details(call: StubBackend.Call, category: String, label: String, kept: List<JSONObject>, hoursOf: (JSONObject) -> Double): JSONObject {
        val items = kept.map { report ->
            JSONObject()
                .put("reportId", report.getString("reportId"))
                .put("reportDate", report.getString("reportDate"))
                .put("reportNumero", report.getString("reportNumero"))
                .put("reportType", report.getString("reportType"))
                .put("clientNom", report.getString("clientNom"))
                .put("appareilNom", report.getString("appareilNom"))
                .put("sector", report.getString("sector"))
                .put("totalHours", hoursOf(report))
                .put("materialsHours", report.optDouble("materialsHours", 0.0))
        }
        return JSONObject()
            .put("year", year(call))
            .put("folder", call.query["folder"].orEmpty().trim())
            .put("technicien", kept.firstOrNull()?.getString("technicien").orEmpty())
            .put("category", category)
            .put("categoryLabel", label)
            .put("reportsCount", items.size)
            .put("totalHours", kept.sumOf(hoursOf))
            .put("reports", JSONArray(items))
    }

    fun requireAdmin(call: StubBackend.Call): JSONObject {
        val user = requireUser(call)
        if (!user.optString("role").trim().equals("ADMIN", ignoreCase = true)) refuse(403, "Réservé aux administrateurs")
        return user
    }

    route("GET", "/api/stats/overview") { call ->
        val list = visibleReports(call, year(call))
        val (mode, names) = access(requireUser(call))
        val permissions = requireUser(call).optJSONObject("permissions")?.optJSONObject("statisticsAccess")
        JSONObject()
            .put("totalReports", list.size)
            .put("totalMaterials", list.sumOf { it.optDouble("materialsHours", 0.0) })
            .put("totalMaintenanceReports", count(list, "maintenance"))
            .put("totalInterventionReports", count(list, "intervention"))
            .put("totalWorkOrderReports", count(list, "workOrder"))
            .put("totalIsolatedReports", count(list, "isolated"))
            .put("totalSafetyStudyReports", count(list, "safetyStudy"))
            .put("totalReportHours", list.sumOf(::reportHours))
            .put("totalMaintenanceHours", hours(list, "maintenance"))
            .put("totalInterventionHours", hours(list, "intervention"))
            .put("totalWorkOrderHours", hours(list, "workOrder"))
            .put("totalIsolatedHours", hours(list, "isolated"))
            .put("totalSafetyStudyHours", hours(list, "safetyStudy"))
            .put("totalMainHours", list.sumOf { it.optDouble("mainHours", 0.0) })
            .put("totalPiquetHours", list.sumOf { it.optDouble("piquetHours", 0.0) })
            .put("totalNightHours", list.sumOf { it.optDouble("nightHours", 0.0) })
            .put("totalLaborHours", list.sumOf(::reportHours))
            .put("totalDatabases", list.map { it.getString("folder") }.distinct().size)
            .put(
                "permissions", JSONObject()
                    .put("mode", mode)
                    .put("allowedTechnicians", JSONArray(names))
                    .put("manageTotalsAdjustments", permissions?.optBoolean("manageTotalsAdjustments") == true)
            )
    }
    route("GET", "/api/stats/databases") { call ->
        val rows = visibleReports(call, year(call)).groupBy { it.getString("technicien") to it.getString("folder") }
            .map { (key, list) ->
                JSONObject()
                    .put("technicien", key.first)
                    .put("folder", key.second)
                    .put("reports", list.size)
                    .put("materials", list.sumOf { it.optDouble("materialsHours", 0.0) })
                    .put("maintenanceReports", count(list, "maintenance"))
                    .put("interventionReports", count(list, "intervention"))
                    .put("workOrderReports", count(list, "workOrder"))
                    .put("isolatedReports", count(list, "isolated"))
                    .put("safetyStudyReports", count(list, "safetyStudy"))
                    .put("reportHours", list.sumOf(::reportHours))
                    .put("maintenanceHours", hours(list, "maintenance"))
                    .put("interventionHours", hours(list, "intervention"))
                    .put("workOrderHours", hours(list, "workOrder"))
                    .put("isolatedHours", hours(list, "isolated"))
                    .put("safetyStudyHours", hours(list, "safetyStudy"))
                    .put("mainHours", list.sumOf { it.optDouble("mainHours", 0.0) })
                    .put("piquetHours", list.sumOf { it.optDouble("piquetHours", 0.0) })
                    .put("nightHours", list.sumOf { it.optDouble("nightHours", 0.0) })
                    .put("totalHours", list.sumOf(::reportHours))
            }.sortedBy { it.getString("technicien") }
        JSONObject().put("items", JSONArray(rows))
    }
    route("GET", "/api/stats/labor-details") { call ->
        val category = call.query["category"].orEmpty().trim().lowercase()
        val (field, label) = laborCategories[category] ?: refuse(404, "Catégorie introuvable : $category")
        val kept = folderReports(call).filter { it.optDouble(field, 0.0) > 0.0 }
        details(call, category, label, kept) { it.optDouble(field, 0.0) }
    }
    route("GET", "/api/stats/report-details") { call ->
        val category = call.query["category"].orEmpty().trim()
        val (type, label) = reportCategories[category.lowercase()] ?: refuse(404, "Catégorie introuvable : $category")
        val kept = folderReports(call).filter { type == null || it.getString("reportType") == type }
        details(call, category, label, kept, ::reportHours)
    }
    route("GET", "/api/stats/report-sheet") { call ->
        val matches = folderReports(call).filter { report ->
            listOf("reportId", "reportNumero", "reportDate").all { key ->
                call.query[key].isNullOrBlank() || report.getString(key) == call.query[key]!!.trim()
            }
        }
        val report = matches.singleOrNull() ?: refuse(404, "Rapport introuvable")
        JSONObject()
            .put("reportId", report.getString("reportId"))
            .put("reportNumero", report.getString("reportNumero"))
            .put("reportDate", report.getString("reportDate"))
            .put("resolution", report.optString("resolution"))
    }
    route("GET", "/api/admin/stats/export-binsa") { call ->
        requireAdmin(call)
        // The export started by the trigger is written out now: one line per report of its year.
        exportRunningYear?.let { year ->
            val lines = reports.count { reportYear(it) == year }
            exportMessage = "Dernier export $year : $lines rapports envoyés à BINSA (${Instant.now()})."
            exportRunningYear = null
        }
        JSONObject().put("running", exportRunningYear != null).put("message", exportMessage)
    }
    route("POST", "/api/admin/stats/export-binsa") { call ->
        requireAdmin(call)
        if (exportRunningYear != null) refuse(409, "Un export BINSA est déjà en cours")
        val year = call.body.optInt("year", 0).takeIf { it > 0 } ?: refuse(400, "Année manquante")
        exportRunningYear = year
        JSONObject().put("running", true).put("message", "Export BINSA $year démarré.")
    }
}
