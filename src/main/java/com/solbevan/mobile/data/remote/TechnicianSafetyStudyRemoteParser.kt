/*
 * Turns loosely shaped JSON from the server into safety-study list items, details, drafts and
 * mutation results, and builds the JSON bodies sent back when a study is created, saved or
 * completed. Every reader first goes through dataSource, which unwraps a "payload" or "data"
 * envelope or wraps a bare array. Each field is then looked up under a list of alias keys, where
 * the first usable value wins. Checklist items without server help get a built-in help table when
 * their code or text matches. The draft writers emit the same keys that parseDraft reads, so a
 * saved draft can be parsed back with parseDraftJson.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.InstallationReportChecklistHelp
import com.solbevan.mobile.domain.model.InstallationReportChecklistHelpColumn
import com.solbevan.mobile.domain.model.TechnicianSafetyChecklistItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDetail
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyDraft
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyInstallation
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyListItem
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyMutationResult
import com.solbevan.mobile.domain.model.TechnicianSafetyStudyOperator
import org.json.JSONArray
import org.json.JSONObject

object TechnicianSafetyStudyRemoteParser {
    /**
     * Rows are taken from "rows", then "items", then "studies"; entries that are not JSON objects
     * are skipped, and a blank or unparseable payload gives an empty list.
     */
    fun parseList(payload: String): List<TechnicianSafetyStudyListItem> {
        val source = dataSource(payload)
        val rows = source.optJSONArray("rows")
            ?: source.optJSONArray("items")
            ?: source.optJSONArray("studies")
            ?: JSONArray()
        return buildList {
            for (index in 0 until rows.length()) {
                rows.optJSONObject(index)?.let { add(parseListItem(it)) }
            }
        }
    }

    /**
     * The study may be nested under "study", "safetyStudy" or "row", or be the unwrapped source
     * itself; sibling objects and arrays from the source are merged in before parsing.
     */
    fun parseDetail(payload: String): TechnicianSafetyStudyDetail {
        val source = dataSource(payload)
        val study = source.optJSONObject("study")
            ?: source.optJSONObject("safetyStudy")
            ?: source.optJSONObject("row")
            ?: source
        return parseDetailObject(withTopLevelFields(study, source))
    }

    /**
     * ok is taken from the first present flag among the listed keys; with none, it is true only
     * when a study object came back, so {"study":{...}} gives ok=true and {"message":"x"} gives
     * ok=false.
     */
    fun parseMutationResult(payload: String): TechnicianSafetyStudyMutationResult {
        val source = dataSource(payload)
        val study = source.optJSONObject("study")
            ?: source.optJSONObject("safetyStudy")
            ?: source.optJSONObject("row")
        return TechnicianSafetyStudyMutationResult(
            ok = source.optOptionalBoolean("ok", "success", "created", "completed") ?: (study != null),
            message = source.optStringCompat("message", "detail", "result"),
            study = study?.let { parseDetailObject(withTopLevelFields(it, source)) }
        )
    }

    /**
     * Only observations is trimmed; startedAt is sent exactly as given.
     */
    fun createPayloadToJson(scheduleId: Long, startedAt: String, observations: String): JSONObject =
        JSONObject()
            .put("scheduleId", scheduleId)
            .put("startedAt", startedAt)
            .put("observations", observations.trim())

    /**
     * Text fields are trimmed, and each checklist item is written with its help table, so the keys
     * match what parseDraft and parseChecklist read back.
     */
    fun draftPayloadToJson(draft: TechnicianSafetyStudyDraft): JSONObject =
        JSONObject()
            .put("observations", draft.observations.trim())
            .put("floor", draft.floor.trim())
            .put("signer", draft.signer.trim())
            .put("checklistItems", draft.checklistItems.toJsonArray(::toJson))

    /**
     * Writes the full draft body plus the two completion timestamps into the same object.
     */
    fun completePayloadToJson(draft: TechnicianSafetyStudyDraft, completedAt: String, operatorSignedAt: String): JSONObject =
        draftPayloadToJson(draft)
            .put("completedAt", completedAt)
            .put("operatorSignedAt", operatorSignedAt)

    /**
     * A blank string yields a draft with empty fields and no checklist items; text that is not
     * valid JSON makes the JSONObject constructor throw a JSONException.
     */
    fun parseDraftJson(rawJson: String): TechnicianSafetyStudyDraft = parseDraft(JSONObject(rawJson.ifBlank { "{}" }))

    private fun parseListItem(obj: JSONObject): TechnicianSafetyStudyListItem {
        val schedule = obj.optJSONObject("schedule")
        // Dates fall back to the nested "schedule" object, which also accepts snake_case keys,
        // only when every top-level alias is blank.
        val nextDate = obj.optStringCompat("nextDate", "nextAt", "nextDueAt", "plannedAt", "dueAt")
            .ifBlank { schedule?.optStringCompat("nextDueDate", "next_due_date", "dueAt").orEmpty() }
        val lastDate = obj.optStringCompat("lastDate", "lastAt", "lastCompletedAt", "previousAt")
            .ifBlank {
                schedule?.optStringCompat("lastCompletedDate", "last_completed_date", "previousAt").orEmpty()
            }
        // scheduleId uses a positive top-level value, else the schedule object's id, and is 0 only
        // when no schedule object exists or it has no positive id. An "operator" object wins even
        // when empty, since parseOperator never returns null; "assignee" and then flat fields are
        // tried only when it is absent.
        return TechnicianSafetyStudyListItem(
            id = obj.optLongCompat("id", "studyId", "safetyStudyId"),
            scheduleId = obj.optLongCompat("scheduleId", "planningId", "schedule_id").takeIf { it > 0L }
                ?: schedule?.optLongCompat("id", "scheduleId", "schedule_id")
                ?: 0L,
            nextDate = nextDate,
            lastDate = lastDate,
            completedAt = obj.optStringCompat("completedAt", "doneAt", "finishedAt"),
            status = obj.optStringCompat("status", "state", "statusLabel"),
            sourceMode = obj.optStringCompat("sourceMode", "source", "source_mode"),
            installation = obj.optJSONObject("installation")?.parseInstallation() ?: obj.parseTopLevelInstallation(),
            operator = obj.optJSONObject("operator")?.parseOperator()
                ?: obj.optJSONObject("assignee")?.parseOperator()
                ?: obj.parseTopLevelOperator()
        )
    }

    /**
     * Reads the same study fields as parseListItem plus startedAt, and builds the draft from a
     * merge of nested and top-level draft fields.
     */
    private fun parseDetailObject(obj: JSONObject): TechnicianSafetyStudyDetail {
        val schedule = obj.optJSONObject("schedule")
        val nextDate = obj.optStringCompat("nextDate", "nextAt", "nextDueAt", "plannedAt", "dueAt")
            .ifBlank { schedule?.optStringCompat("nextDueDate", "next_due_date", "dueAt").orEmpty() }
        val lastDate = obj.optStringCompat("lastDate", "lastAt", "lastCompletedAt", "previousAt")
            .ifBlank {
                schedule?.optStringCompat("lastCompletedDate", "last_completed_date", "previousAt").orEmpty()
            }
        return TechnicianSafetyStudyDetail(
            id = obj.optLongCompat("id", "studyId", "safetyStudyId"),
            scheduleId = obj.optLongCompat("scheduleId", "planningId", "schedule_id").takeIf { it > 0L }
                ?: schedule?.optLongCompat("id", "scheduleId", "schedule_id")
                ?: 0L,
            status = obj.optStringCompat("status", "state", "statusLabel"),
            startedAt = obj.optStringCompat("startedAt", "openedAt"),
            completedAt = obj.optStringCompat("completedAt", "doneAt", "finishedAt"),
            nextDate = nextDate,
            lastDate = lastDate,
            sourceMode = obj.optStringCompat("sourceMode", "source", "source_mode"),
            installation = obj.optJSONObject("installation")?.parseInstallation() ?: obj.parseTopLevelInstallation(),
            operator = obj.optJSONObject("operator")?.parseOperator()
                ?: obj.optJSONObject("assignee")?.parseOperator()
                ?: obj.parseTopLevelOperator(),
            draft = parseDraft(buildDraftObject(obj))
        )
    }

    /**
     * Each field takes its first non-blank alias; the checklist array is read from
     * "checklistItems" before "checklist".
     */
    private fun parseDraft(obj: JSONObject): TechnicianSafetyStudyDraft =
        TechnicianSafetyStudyDraft(
            observations = obj.optStringCompat("observations", "observation", "notes"),
            floor = obj.optStringCompat("floor", "etage"),
            signer = obj.optStringCompat("signer", "signatory", "operatorSigner"),
            checklistItems = parseChecklist(obj.optJSONArray("checklistItems") ?: obj.optJSONArray("checklist"))
        )

    /**
     * Items keep array order, and entries that are not objects are skipped without shifting the
     * index used for default codes and sort positions.
     */
    private fun parseChecklist(array: JSONArray?): List<TechnicianSafetyChecklistItem> {
        val source = array ?: JSONArray()
        return buildList {
            for (index in 0 until source.length()) {
                val obj = source.optJSONObject(index) ?: continue
                // The fallback code counts raw array positions, so the third entry with no code
                // becomes "SEC-3" even if an earlier entry was skipped.
                val definitionCode = obj.optStringCompat("definitionCode", "code", "id").ifBlank { "SEC-${index + 1}" }
                val description = obj.optStringCompat("description", "label", "title")
                val operation = obj.optStringCompat("operation", "operationLabel", "operacion")
                // A help object that parses to nothing also counts as absent here, so the built-in
                // table can still apply.
                val help = obj.optJSONObject("help")?.parseChecklistHelp()
                    ?: limiterSpeedHelpFor(definitionCode, description, operation)
                // sortIndex falls back to the 1-based array position when missing or not positive,
                // and concerned and correct default to true when absent or unrecognised.
                add(
                    TechnicianSafetyChecklistItem(
                        id = obj.optLongCompat("id", "itemId"),
                        definitionCode = definitionCode,
                        description = description,
                        operation = operation,
                        sortIndex = obj.optIntCompat("sortIndex", "sort_index", "order").takeIf { it > 0 } ?: (index + 1),
                        concerned = obj.optOptionalBoolean("concerned", "isConcerned") ?: true,
                        correct = obj.optOptionalBoolean("correct", "isCorrect", "ok") ?: true,
                        comment = obj.optStringCompat("comment", "note", "observations"),
                        help = help
                    )
                )
            }
        }
    }

    /**
     * Returns the built-in help table for one fixed definition code, or when the joined,
     * lowercased description and operation contain both "limiteur" and "vitesse" anywhere, in
     * either order; otherwise null.
     */
    private fun limiterSpeedHelpFor(
        definitionCode: String,
        description: String,
        operation: String
    ): InstallationReportChecklistHelp? {
        if (definitionCode.trim() == "1108") return buildLimiterSpeedHelp()
        val haystack = listOf(description, operation).joinToString(" ").trim().lowercase()
        val isLimiterSpeedQuestion = haystack.contains("limiteur") && haystack.contains("vitesse")
        return if (isLimiterSpeedQuestion) buildLimiterSpeedHelp() else null
    }

    /**
     * A new object is built on each call, but the column and row lists are shared by every
     * instance.
     */
    private fun buildLimiterSpeedHelp(): InstallationReportChecklistHelp =
        InstallationReportChecklistHelp(
            id = "safety-study-limiter-speed-pickup-table",
            title = "Tableau de vitesse de prise pour limiteur de vitesse",
            description = "Reference pour le controle du limiteur de vitesse: comparer la vitesse nominale avec la plage de prise minimale et maximale.",
            columns = limiterSpeedHelpColumns,
            rows = limiterSpeedHelpRows,
            sourceLabel = "AC/CC",
            sourceDate = "28.10.2020"
        )

    /**
     * Columns need a key or a label, and a missing label falls back to the key. Each row keeps all
     * of its keys in source order as trimmed strings, and rows whose values are all blank are
     * dropped. Null is returned only when columns, rows, title and description are all empty.
     */
    private fun JSONObject.parseChecklistHelp(): InstallationReportChecklistHelp? {
        val columnsArray = optJSONArray("columns") ?: JSONArray()
        val columns = buildList {
            for (index in 0 until columnsArray.length()) {
                val item = columnsArray.optJSONObject(index) ?: continue
                val key = item.optStringCompat("key", "id", "name")
                val label = item.optStringCompat("label", "title", "name")
                if (key.isNotBlank() || label.isNotBlank()) {
                    add(InstallationReportChecklistHelpColumn(key = key, label = label.ifBlank { key }))
                }
            }
        }
        val rowsArray = optJSONArray("rows") ?: JSONArray()
        val rows = buildList {
            for (index in 0 until rowsArray.length()) {
                val item = rowsArray.optJSONObject(index) ?: continue
                val row = linkedMapOf<String, String>()
                val keys = item.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    row[key] = item.optStringCompat(key)
                }
                if (row.values.any { it.isNotBlank() }) add(row)
            }
        }
        val title = optStringCompat("title")
        val description = optStringCompat("description")
        if (columns.isEmpty() && rows.isEmpty() && title.isBlank() && description.isBlank()) return null
        return InstallationReportChecklistHelp(
            id = optStringCompat("id"),
            title = title,
            description = description,
            columns = columns,
            rows = rows,
            sourceLabel = optStringCompat("sourceLabel", "source"),
            sourceDate = optStringCompat("sourceDate", "date")
        )
    }

    /**
     * Reads a nested installation object, where short keys such as "id" and "type" belong to the
     * installation itself.
     */
    private fun JSONObject.parseInstallation(): TechnicianSafetyStudyInstallation =
        TechnicianSafetyStudyInstallation(
            id = optLongCompat("id", "installationId"),
            code = optStringCompat("code", "installationCode", "apparatusNumber"),
            name = optStringCompat("name", "installationName", "clientName"),
            address = optStringCompat("address", "installationAddress"),
            postalCode = optStringCompat("postalCode", "npa"),
            city = optStringCompat("city", "locality"),
            apparatusReference = optStringCompat("apparatusReference", "reference", "apparatusRef"),
            apparatusType = optStringCompat("apparatusType", "type", "typeAppareil"),
            latitude = optDoubleOrNull("latitude"),
            longitude = optDoubleOrNull("longitude"),
            hasGeolocation = optOptionalBoolean("hasGeolocation", "has_geolocation") ?: false,
            mapsUrl = optStringCompat("mapsUrl", "maps_url"),
            mapsSource = optStringCompat("mapsSource", "maps_source"),
            geolocationSource = optStringCompat("geolocationSource", "geolocation_source"),
            geolocationSyncedAt = optStringCompat("geolocationSyncedAt", "geolocation_synced_at")
        )

    /**
     * Accepts both operator-style and assignee-style keys, so the same reader serves "operator"
     * and "assignee" objects.
     */
    private fun JSONObject.parseOperator(): TechnicianSafetyStudyOperator =
        TechnicianSafetyStudyOperator(
            operatorId = optLongCompat("operatorId", "assignedOperatorId", "id"),
            operatorCode = optStringCompat("operatorCode", "assigneeCode", "code"),
            operatorName = optStringCompat("operatorName", "assigneeName", "name")
        )

    /**
     * Reads installation fields mixed into a flat study row, so prefixed keys come first and bare
     * "id" and "type" are not used, since in a flat row they describe the study.
     */
    private fun JSONObject.parseTopLevelInstallation(): TechnicianSafetyStudyInstallation =
        TechnicianSafetyStudyInstallation(
            id = optLongCompat("installationId"),
            code = optStringCompat("installationCode", "apparatusNumber"),
            name = optStringCompat("installationName", "clientName"),
            address = optStringCompat("installationAddress", "address"),
            postalCode = optStringCompat("installationPostalCode", "postalCode"),
            city = optStringCompat("installationCity", "city"),
            apparatusReference = optStringCompat("apparatusReference", "reference", "apparatusRef"),
            apparatusType = optStringCompat("apparatusType", "typeAppareil"),
            latitude = optDoubleOrNull("latitude", "installationLatitude"),
            longitude = optDoubleOrNull("longitude", "installationLongitude"),
            hasGeolocation = optOptionalBoolean("hasGeolocation", "installationHasGeolocation", "has_geolocation") ?: false,
            mapsUrl = optStringCompat("mapsUrl", "installationMapsUrl", "maps_url"),
            mapsSource = optStringCompat("mapsSource", "installationMapsSource", "maps_source"),
            geolocationSource = optStringCompat("geolocationSource", "installationGeolocationSource", "geolocation_source"),
            geolocationSyncedAt = optStringCompat("geolocationSyncedAt", "installationGeolocationSyncedAt", "geolocation_synced_at")
        )

    /**
     * Omits bare "id", "code" and "name", which in a flat row belong to the study rather than the
     * operator.
     */
    private fun JSONObject.parseTopLevelOperator(): TechnicianSafetyStudyOperator =
        TechnicianSafetyStudyOperator(
            operatorId = optLongCompat("operatorId", "assignedOperatorId"),
            operatorCode = optStringCompat("operatorCode", "assignedOperatorCode", "assigneeCode"),
            operatorName = optStringCompat("operatorName", "assignedOperatorName", "assigneeName")
        )

    /**
     * A non-positive id or sortIndex is written as JSON null rather than 0.
     */
    private fun toJson(item: TechnicianSafetyChecklistItem): JSONObject =
        JSONObject()
            .put("id", item.id.takeIf { it > 0L }?.let { it } ?: JSONObject.NULL)
            .put("definitionCode", item.definitionCode.trim())
            .put("description", item.description.trim())
            .put("operation", item.operation.trim())
            .put("sortIndex", item.sortIndex?.takeIf { it > 0 } ?: JSONObject.NULL)
            .put("concerned", item.concerned)
            .put("correct", item.correct)
            .put("comment", item.comment.trim())
            .put("help", item.help?.toJson() ?: JSONObject.NULL)

    /**
     * Mirrors the keys read by parseChecklistHelp, so a built-in table survives a save and a
     * reload through parseDraftJson.
     */
    private fun InstallationReportChecklistHelp.toJson(): JSONObject =
        JSONObject()
            .put("id", id)
            .put("title", title)
            .put("description", description)
            .put("columns", JSONArray().apply { columns.forEach { put(JSONObject().put("key", it.key).put("label", it.label)) } })
            .put("rows", JSONArray().apply {
                rows.forEach { row ->
                    put(JSONObject().apply { row.forEach { (key, value) -> put(key, value) } })
                }
            })
            .put("sourceLabel", sourceLabel)
            .put("sourceDate", sourceDate)

    private fun <T> List<T>.toJsonArray(convert: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        forEach { array.put(convert(it)) }
        return array
    }

    /**
     * A top-level array is wrapped as {"rows": [...]} and is parsed without catching errors, while
     * object text that fails to parse becomes an empty object. An envelope under "payload" is
     * preferred over one under "data".
     */
    private fun dataSource(payload: String): JSONObject {
        val text = payload.trim()
        if (text.startsWith("[")) {
            return JSONObject().put("rows", JSONArray(text))
        }
        val root = runCatching { JSONObject(text.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        return root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
    }

    /**
     * Works on a copy made through toString, so the caller's object is not changed. Only keys the
     * study lacks are filled from the source; when the study is the source itself, nothing is
     * added.
     */
    private fun withTopLevelFields(base: JSONObject, source: JSONObject): JSONObject {
        val merged = JSONObject(base.toString())
        fun JSONObject.copyObjectFieldIfMissing(key: String) {
            if (!merged.has(key)) source.optJSONObject(key)?.let { merged.put(key, it) }
        }
        fun JSONObject.copyArrayFieldIfMissing(key: String) {
            if (!merged.has(key)) source.optJSONArray(key)?.let { merged.put(key, it) }
        }
        merged.copyObjectFieldIfMissing("installation")
        merged.copyObjectFieldIfMissing("operator")
        merged.copyObjectFieldIfMissing("assignee")
        merged.copyObjectFieldIfMissing("draft")
        merged.copyArrayFieldIfMissing("checklist")
        merged.copyArrayFieldIfMissing("checklistItems")
        return merged
    }

    /**
     * Later copies overwrite earlier ones, so precedence rises from payload.form, payload.draft
     * and payload to the object's own form, draft and top level. Each alias is copied separately,
     * so {"observation":"a"} in payload and {"observations":"b"} at the top keep both, and
     * parseDraft then picks "b". JSON null values are skipped and never erase a value copied
     * earlier.
     */
    private fun buildDraftObject(obj: JSONObject): JSONObject {
        val merged = JSONObject()
        val payload = obj.optJSONObject("payload")
        fun copyDraftFields(source: JSONObject?) {
            if (source == null) return
            listOf(
                "observations",
                "observation",
                "notes",
                "floor",
                "etage",
                "signer",
                "signatory",
                "operatorSigner",
                "checklistItems",
                "checklist"
            ).forEach { key ->
                if (source.has(key) && !source.isNull(key)) merged.put(key, source.opt(key))
            }
        }
        copyDraftFields(payload?.optJSONObject("form"))
        copyDraftFields(payload?.optJSONObject("draft"))
        copyDraftFields(payload)
        copyDraftFields(obj.optJSONObject("form"))
        copyDraftFields(obj.optJSONObject("draft"))
        copyDraftFields(obj)
        return merged
    }

    /**
     * Non-string values are converted with toString, so 12 becomes "12"; blank values fall through
     * to the next key, and the result is "" when no key has text.
     */
    private fun JSONObject.optStringCompat(vararg keys: String): String =
        keys.firstNotNullOfOrNull { key ->
            if (has(key) && !isNull(key)) opt(key).toString().trim().takeIf { it.isNotBlank() } else null
        }.orEmpty()

    /**
     * Numbers are truncated and strings parsed, and values that are not positive fall through to
     * the next key. For example, {"id":0,"studyId":"42"} gives 42, and the string "4.5" does not
     * parse, giving 0 if no later key matches.
     */
    private fun JSONObject.optLongCompat(vararg keys: String): Long =
        keys.firstNotNullOfOrNull { key ->
            (if (has(key) && !isNull(key)) {
                when (val v = opt(key)) {
                    is Number -> v.toLong()
                    else -> v.toString().trim().toLongOrNull()
                }
            } else {
                null
            })?.takeIf { it > 0L }
        } ?: 0L

    /**
     * Same rules as optLongCompat but for Int, so a missing, zero or negative value gives 0.
     */
    private fun JSONObject.optIntCompat(vararg keys: String): Int =
        keys.firstNotNullOfOrNull { key ->
            (if (has(key) && !isNull(key)) {
                when (val v = opt(key)) {
                    is Number -> v.toInt()
                    else -> v.toString().trim().toIntOrNull()
                }
            } else {
                null
            })?.takeIf { it > 0 }
        } ?: 0

    /**
     * Strings accept a comma as the decimal separator, so "46,5" gives 46.5; booleans, objects and
     * unparseable text fall through to the next key, and null is returned when no key yields a
     * number.
     */
    private fun JSONObject.optDoubleOrNull(vararg keys: String): Double? =
        keys.firstNotNullOfOrNull { key ->
            if (!has(key) || isNull(key)) return@firstNotNullOfOrNull null
            when (val value = opt(key)) {
                is Number -> value.toDouble()
                is String -> value.trim().replace(',', '.').toDoubleOrNull()
                else -> null
            }
        }

    // The first present, non-null key decides; an unrecognised value yields null.
    private fun JSONObject.optOptionalBoolean(vararg keys: String): Boolean? {
        // Unlike the other readers, a later alias is never tried once the first present key is
        // found. A number counts as true when its Int value is non-zero.
        val key = keys.firstOrNull { has(it) && !isNull(it) } ?: return null
        return when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            else -> when (value.toString().trim().lowercase()) {
                "1", "true", "yes", "oui", "ok", "done", "valid", "correct" -> true
                "0", "false", "no", "non", "ko", "failed", "incorrect" -> false
                else -> null
            }
        }
    }

    /**
     * Column keys here must match the row map keys below, since help rows are looked up by column
     * key.
     */
    private val limiterSpeedHelpColumns = listOf(
        InstallationReportChecklistHelpColumn(key = "nominalSpeed", label = "Vitesse nominale en m/s"),
        InstallationReportChecklistHelpColumn(key = "minimumPickupSpeed", label = "Vitesse minimale de prise m/s"),
        InstallationReportChecklistHelpColumn(key = "maximumPickupSpeed", label = "Vitesse maximale de prise m/s")
    )

    /**
     * Values are kept as display strings, not numbers, and every row supplies all three column
     * keys.
     */
    private val limiterSpeedHelpRows = listOf(
        mapOf("nominalSpeed" to "0.1", "minimumPickupSpeed" to "0.12", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.15", "minimumPickupSpeed" to "0.17", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.2", "minimumPickupSpeed" to "0.23", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.3", "minimumPickupSpeed" to "0.35", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.4", "minimumPickupSpeed" to "0.46", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.5", "minimumPickupSpeed" to "0.58", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.6", "minimumPickupSpeed" to "0.69", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.63", "minimumPickupSpeed" to "0.72", "maximumPickupSpeed" to "1.00"),
        mapOf("nominalSpeed" to "0.7", "minimumPickupSpeed" to "0.81", "maximumPickupSpeed" to "1.23"),
        mapOf("nominalSpeed" to "0.75", "minimumPickupSpeed" to "0.86", "maximumPickupSpeed" to "1.27"),
        mapOf("nominalSpeed" to "0.8", "minimumPickupSpeed" to "0.92", "maximumPickupSpeed" to "1.31"),
        mapOf("nominalSpeed" to "0.9", "minimumPickupSpeed" to "1.04", "maximumPickupSpeed" to "1.40"),
        mapOf("nominalSpeed" to "1", "minimumPickupSpeed" to "1.15", "maximumPickupSpeed" to "1.50"),
        mapOf("nominalSpeed" to "1.1", "minimumPickupSpeed" to "1.27", "maximumPickupSpeed" to "1.60"),
        mapOf("nominalSpeed" to "1.2", "minimumPickupSpeed" to "1.38", "maximumPickupSpeed" to "1.71"),
        mapOf("nominalSpeed" to "1.3", "minimumPickupSpeed" to "1.50", "maximumPickupSpeed" to "1.82"),
        mapOf("nominalSpeed" to "1.4", "minimumPickupSpeed" to "1.61", "maximumPickupSpeed" to "1.93"),
        mapOf("nominalSpeed" to "1.5", "minimumPickupSpeed" to "1.73", "maximumPickupSpeed" to "2.04"),
        mapOf("nominalSpeed" to "1.6", "minimumPickupSpeed" to "1.84", "maximumPickupSpeed" to "2.16"),
        mapOf("nominalSpeed" to "1.7", "minimumPickupSpeed" to "1.96", "maximumPickupSpeed" to "2.27"),
        mapOf("nominalSpeed" to "1.8", "minimumPickupSpeed" to "2.07", "maximumPickupSpeed" to "2.39"),
        mapOf("nominalSpeed" to "1.9", "minimumPickupSpeed" to "2.19", "maximumPickupSpeed" to "2.51"),
        mapOf("nominalSpeed" to "2", "minimumPickupSpeed" to "2.30", "maximumPickupSpeed" to "2.63")
    )
}
