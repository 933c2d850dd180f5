/*
 * Part of the backend stand-in (see StubBackend.kt): installation reports. A user whose
 * statisticsAccess lets him view reports (mode other than NONE; SELF only his own, CUSTOM only for
 * its allowedTechnicians) pages through one year's report index with its filter choices, reads the
 * activity lines of one installation's reports, and opens a report sheet. Reports are the seed's
 * "installationReports"; each names its installation, whose code, name, sector and city are
 * joined in.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private val categoryLabels = mapOf(
    "intervention" to "Intervention",
    "maintenance" to "Maintenance",
    "isolated" to "Rapport isolé",
    "safetyStudy" to "Étude de sécurité",
    "workOrder" to "Bon de travail",
    "materials" to "Matériel"
)

fun StubBackend.installationReportRoutes() {
    // Read on every call, like the installations: a test may add reports to the seed.
    fun reports(): List<JSONObject> = seed.getJSONArray("installationReports").objects()
    fun installation(id: Long): JSONObject? = seed.getJSONArray("installations").objects().firstOrNull { it.getLong("id") == id }

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    /** The reports the user may see: 403 without the right, his own in SELF mode, only the allowed technicians' in CUSTOM mode. */
    fun visibleReports(call: StubBackend.Call): List<JSONObject> {
        val user = requireUser(call)
        val access = user.optJSONObject("permissions")?.optJSONObject("statisticsAccess")
            ?: user.optJSONObject("statisticsAccess") ?: JSONObject()
        val mode = access.optString("mode", "NONE").trim().uppercase(Locale.ROOT).ifBlank { "NONE" }
        if (mode == "NONE") refuse(403, "Accès refusé")
        if (mode == "SELF") return reports().filter { it.optString("technicien").equals(user.getString("fullName"), ignoreCase = true) }
        if (mode != "CUSTOM" && mode != "TECHNICIANS") return reports()
        val allowed = access.optJSONArray("allowedTechnicians")?.let { list -> (0 until list.length()).map { list.getString(it).trim().lowercase() } }.orEmpty()
        return reports().filter { it.optString("technicien").trim().lowercase() in allowed }
    }

    fun year(report: JSONObject): Int = report.optString("reportDate").take(4).toIntOrNull() ?: 0

    /** A report as the index lists it, with its installation joined in. */
    fun row(report: JSONObject): JSONObject {
        val place = installation(report.optLong("installationId")) ?: JSONObject()
        val category = report.optString("reportCategory")
        return JSONObject()
            .put("folder", report.optString("folder"))
            .put("reportId", report.optString("reportId"))
            .put("reportNumero", report.optString("reportNumero"))
            .put("reportDate", report.optString("reportDate"))
            .put("reportCategory", category)
            .put("reportCategoryLabel", categoryLabels[category] ?: category)
            .put("reportType", report.optString("reportType"))
            .put("totalHours", report.optDouble("totalHours", 0.0))
            .put("technicien", report.optString("technicien"))
            .put("installationId", report.optLong("installationId"))
            .put("installationCode", place.optString("code"))
            .put("installationName", place.optString("name"))
            .put("installationLabel", "${place.optString("code")} - ${place.optString("name")}")
            .put("sector", place.optString("sector"))
            .put("city", place.optString("city"))
            .put("preview", report.optString("resolution").take(80))
    }

    fun matches(value: String?, actual: String): Boolean = value.isNullOrBlank() || value.trim().equals(actual.trim(), ignoreCase = true)

    route("GET", "/api/installations/reports") { call ->
        val q = call.query
        val year = q["year"]?.toIntOrNull() ?: refuse(400, "Année manquante")
        val category = q["category"]?.takeUnless { it.isBlank() || it == "all" }
        val ofYear = visibleReports(call).filter { year(it) == year && (category == null || it.optString("reportCategory") == category) }
            .map(::row)
        val found = ofYear.filter { row ->
            (q["installationId"] == null || row.optLong("installationId") == q["installationId"]!!.toLong()) &&
                matches(q["technician"], row.optString("technicien")) &&
                matches(q["sector"], row.optString("sector")) &&
                matches(q["city"], row.optString("city"))
        }.sortedWith(
            when (q["sort"]) {
                "date_asc" -> compareBy<JSONObject> { it.optString("reportDate") }.thenBy { it.optString("reportNumero") }
                "installation_code_asc" -> compareBy<JSONObject> { it.optString("installationCode") }.thenByDescending { it.optString("reportDate") }
                "installation_code_desc" -> compareByDescending<JSONObject> { it.optString("installationCode") }.thenByDescending { it.optString("reportDate") }
                else -> compareByDescending<JSONObject> { it.optString("reportDate") }.thenByDescending { it.optString("reportNumero") }
            }
        )
        val pageSize = (q["pageSize"]?.toIntOrNull() ?: 100).coerceIn(1, 500)
        val page = (q["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val totalPages = maxOf(1, (found.size + pageSize - 1) / pageSize)
        val offset = (page - 1) * pageSize
        val items = found.drop(offset).take(pageSize)
        // The choices cover the whole year and category, so another filter can always be picked.
        val filters = JSONObject()
            .put("technicians", JSONArray(ofYear.map { it.optString("technicien") }.filter { it.isNotBlank() }.distinct()))
            .put("categories", JSONArray(ofYear.map { it.optString("reportCategory") }.distinct().map { JSONObject().put("value", it).put("label", categoryLabels[it] ?: it) }))
            .put("installations", JSONArray(ofYear.distinctBy { it.optLong("installationId") }.map { row ->
                JSONObject().put("id", row.optLong("installationId")).put("code", row.optString("installationCode"))
                    .put("name", row.optString("installationName")).put("sector", row.optString("sector"))
                    .put("city", row.optString("city")).put("label", row.optString("installationLabel"))
            }))
            .put("sectors", JSONArray(ofYear.map { it.optString("sector") }.filter { it.isNotBlank() }.distinct()))
            .put("cities", JSONArray(ofYear.map { it.optString("city") }.filter { it.isNotBlank() }.distinct()))
        val result = JSONObject()
            .put("items", JSONArray(items))
            .put("filters", filters)
            .put("pagination", JSONObject()
                .put("page", page).put("pageSize", pageSize).put("totalPages", totalPages).put("totalRows", found.size)
                .put("offset", offset).put("hasNextPage", page < totalPages).put("hasPreviousPage", page > 1))
        if (q["includeCount"] == "true") {
            result.put("reportsCount", found.size).put("totalHours", found.sumOf { it.optDouble("totalHours", 0.0) })
        }
        result
    }

    route("GET", "/api/installations/(\\d+)/reports/activities") { call ->
        val installationId = call.params[0].toLong()
        val year = call.query["year"]?.toIntOrNull() ?: refuse(400, "Année manquante")
        val type = call.query["type"]?.takeUnless { it.isBlank() || it == "all" }
        installation(installationId) ?: refuse(404, "Installation introuvable")
        val items = visibleReports(call)
            .filter { it.optLong("installationId") == installationId && year(it) == year && (type == null || it.optString("reportCategory") == type) }
            .map { report ->
                val materials = report.optJSONArray("materialLines") ?: JSONArray()
                JSONObject()
                    .put("reportId", report.optString("reportId"))
                    .put("reportNumero", report.optString("reportNumero"))
                    .put("reportDate", report.optString("reportDate"))
                    .put("technician", report.optString("technicien"))
                    .put("folder", report.optString("folder"))
                    .put("hours", report.optDouble("totalHours", 0.0))
                    .put("materialsLabel", if (materials.length() == 0) "" else "${materials.length()} article(s)")
                    .put("resolution", report.optString("resolution"))
                    .put("materialLines", materials)
            }
        JSONObject().put("items", JSONArray(items))
    }

    route("GET", "/api/installations/reports/sheet") { call ->
        val q = call.query
        val year = q["year"]?.toIntOrNull() ?: refuse(400, "Année manquante")
        val folder = q["folder"].orEmpty()
        // The folder and each identifier given must match; identifiers left out match anything.
        val report = visibleReports(call).firstOrNull { report ->
            year(report) == year && report.optString("folder").equals(folder, ignoreCase = true) &&
                listOf("reportId", "reportNumero", "reportDate").all { key -> q[key].isNullOrBlank() || q[key] == report.optString(key) } &&
                listOf("reportId", "reportNumero", "reportDate").any { key -> !q[key].isNullOrBlank() }
        } ?: refuse(404, "Fiche rapport introuvable")
        val category = report.optString("reportCategory")
        JSONObject(report.toString())
            .put("reportCategoryLabel", categoryLabels[category] ?: category)
            .put("serviceReportId", report.optString("serviceReportId", report.optString("reportId")))
            .put("checklistCount", report.optJSONArray("checklistItems")?.length() ?: 0)
            .put("photoCount", report.optJSONArray("photos")?.length() ?: 0)
    }
}
