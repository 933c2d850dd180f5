/*
 * Part of the backend stand-in (see StubBackend.kt): the maintenance mailing admin module. A user
 * with the maintenance right reads what its maintenanceOptions allow: the technicians (runNow or
 * manageTechnicians), the configuration (manageConfig) and the run history (viewRuns). A manual
 * run (runNow) mails each active row of the table it is sent, within the user's
 * manualOverrides.allowedTechnicians, and a BINSA sync (syncBinsa) refreshes the technicians;
 * both are recorded as runs with their log. The rights are the keys the app reads in
 * SessionManager.permissionsFromJson.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer
import java.time.Instant
import java.time.temporal.ChronoUnit

private val maintenanceConfigFields = listOf("emailBody", "emailSubject", "emailTo", "emailCc", "scheduleEnabled", "scheduleCron", "scheduleTimezone", "manualRows")

fun StubBackend.maintenanceRoutes() {
    var technicians = seed.getJSONArray("maintenanceTechnicians").objects()
    val config = seed.getJSONObject("maintenanceConfig")
    val runs = seed.getJSONArray("maintenanceRuns").objects().toMutableList()

    fun refuse(status: Int, message: String): Nothing = throw StubBackend.Reply(status, JSONObject().put("message", message))

    fun options(user: JSONObject): JSONObject =
        user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optJSONObject("maintenanceOptions") ?: JSONObject()

    /** The user when the maintenance right and one of [anyOf] options are granted; 403 otherwise. */
    fun requireOption(call: StubBackend.Call, vararg anyOf: String): JSONObject {
        val user = requireUser(call)
        val module = user.optJSONObject("permissions")?.optJSONObject("adminAccess")?.optBoolean("maintenance") == true
        if (!module || anyOf.none { options(user).optBoolean(it) }) refuse(403, "Accès refusé")
        return user
    }

    fun normalized(name: String): String =
        Normalizer.normalize(name.trim(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()

    fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    fun record(kind: String, summary: String, log: List<String>): JSONObject {
        val run = JSONObject()
            .put("runId", "run-${runs.size + 1}")
            .put("kind", kind)
            .put("status", "SUCCESS")
            .put("startedAt", now())
            .put("finishedAt", now())
            .put("summary", summary)
            .put("log", log.joinToString("\n"))
        runs += run
        return run
    }

    route("GET", "/api/admin/maintenance/technicians") { call ->
        requireOption(call, "runNow", "manageTechnicians")
        JSONObject().put("items", JSONArray(technicians))
    }
    route("PUT", "/api/admin/maintenance/technicians") { call ->
        requireOption(call, "manageTechnicians")
        technicians = call.body.getJSONArray("items").objects()
        JSONObject().put("items", JSONArray(technicians))
    }
    route("GET", "/api/admin/maintenance/config") { call ->
        requireOption(call, "manageConfig")
        config
    }
    route("PUT", "/api/admin/maintenance/config") { call ->
        requireOption(call, "manageConfig")
        maintenanceConfigFields.filter(call.body::has).forEach { config.put(it, call.body.get(it)) }
        config.put("updatedAt", now())
    }
    route("POST", "/api/admin/maintenance/run") { call ->
        val user = requireOption(call, "runNow")
        val allowed = options(user).optJSONObject("manualOverrides")?.optJSONArray("allowedTechnicians")
            ?.let { list -> (0 until list.length()).map { normalized(list.getString(it)) } }.orEmpty()
        val rows = call.body.optJSONArray("manualRows")?.objects().orEmpty()
        rows.firstOrNull { allowed.isNotEmpty() && normalized(it.optString("technician")) !in allowed }
            ?.let { refuse(403, "Technicien non autorisé : ${it.optString("technician")}") }
        val active = rows.filter { it.optBoolean("active") }
        val log = active.map { row ->
            val files = listOfNotNull("Excel".takeIf { row.optBoolean("excel") }, "PDF".takeIf { row.optBoolean("pdf") })
            val to = if (row.optBoolean("email")) row.optString("emailAddress").ifBlank { "-" } else "pas de mail"
            "${row.optString("technician")} : ${files.joinToString(", ").ifEmpty { "aucun fichier" }} → $to (tri : ${row.optString("sort")})"
        }
        // This stub mails nothing. A manual run only records one log line per active row and
        // always reports SUCCESS, with startedAt and finishedAt both set when the record is made.
        val run = record("MANUAL", "Envoi manuel : ${active.size} technicien(s) actif(s) sur ${rows.size}.", log)
        JSONObject().put("runId", run.getString("runId")).put("status", "SUCCESS").put("message", "Envoi exécuté (${active.size} technicien(s)).")
    }
    route("POST", "/api/admin/maintenance/sync-binsa") { call ->
        requireOption(call, "syncBinsa")
        // This stub leaves the technicians exactly as they were. The sync only records a BINSA run
        // that logs each current technician as up to date.
        val run = record("BINSA", "Synchronisation BINSA : ${technicians.size} technicien(s).", technicians.map { "${it.getString("name")} : à jour" })
        JSONObject().put("runId", run.getString("runId")).put("status", "SUCCESS").put("message", "Synchronisation BINSA terminée.")
    }
    route("GET", "/api/admin/maintenance/runs") { call ->
        requireOption(call, "viewRuns")
        val limit = call.query["limit"]?.toIntOrNull() ?: 40
        JSONObject().put("items", JSONArray(runs.reversed().take(limit)))
    }
}
