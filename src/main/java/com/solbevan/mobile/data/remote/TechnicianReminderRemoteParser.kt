/*
 * Turns JSON text from the reminders backend into domain reminder objects, and builds the JSON
 * body for a status change. Both public parsers first pass the payload through dataSource. It
 * accepts a bare array or an object, and removes one payload or data wrapper. Each field is read
 * through the opt helpers, which try several alternative key names in order and fall back to an
 * empty string, 0 or null, so a missing field does not fail the parse. Nested installation,
 * operator and sync objects are used when present; otherwise the same fields are read from the
 * reminder object itself.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.TechnicianReminderInstallation
import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderOperator
import com.solbevan.mobile.domain.model.TechnicianReminderSync
import com.solbevan.mobile.domain.model.TechnicianReminderUpdateResult
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TechnicianReminderRemoteParser {
    fun parseList(payload: String): List<com.solbevan.mobile.domain.model.TechnicianReminderItem> {
        val root = dataSource(payload)
        // Rows come from rows, then items; if neither is an array the result is an empty list
        // rather than an error.
        val rows = root.optJSONArray("rows") ?: root.optJSONArray("items") ?: JSONArray()
        return parseRows(rows)
    }

    fun parseUpdateResult(payload: String): TechnicianReminderUpdateResult {
        val root = dataSource(payload)
        val reminder = root.optJSONObject("reminder") ?: root.optJSONObject("row")
        // The first of ok or success that is present decides. If its text is unrecognised it gives
        // null, and then success is inferred from whether a reminder or row object came back.
        val ok = root.optOptionalBoolean("ok", "success") ?: (reminder != null)
        val message = root.optStringCompat("message", "detail", "result")
        return TechnicianReminderUpdateResult(
            ok = ok,
            message = message,
            reminder = reminder?.let(::parseItem)
        )
    }

    fun statusPatchJson(status: String): JSONObject {
        // Only the trimmed status is sent, so " done " goes out as "done".
        return JSONObject().put("status", status.trim())
    }

    private fun parseRows(rows: JSONArray): List<com.solbevan.mobile.domain.model.TechnicianReminderItem> {
        val items = mutableListOf<com.solbevan.mobile.domain.model.TechnicianReminderItem>()
        for (index in 0 until rows.length()) {
            // Entries that are not objects, such as numbers or nulls in the array, are skipped
            // without error.
            val row = rows.optJSONObject(index) ?: continue
            items += parseItem(row)
        }
        return items
    }

    private fun parseItem(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderItem {
        // Without a nested installation object, the fields are read from prefixed top-level keys,
        // so an installation is always produced, possibly with id 0 and empty strings.
        val installation = obj.optJSONObject("installation")?.let(::parseInstallation)
            ?: parseTopLevelInstallation(obj)
        // assignee takes precedence over operator. The nested parser accepts plain id, code and
        // name keys, which on the reminder itself would be the reminder's own fields, so the
        // top-level fallback uses prefixed keys instead.
        val assignee = obj.optJSONObject("assignee")?.let(::parseOperator)
            ?: obj.optJSONObject("operator")?.let(::parseOperator)
            ?: parseTopLevelOperator(obj)
        // Without a sync object the reminder itself is read, so a top-level status or error key
        // fills the sync fields.
        val sync = parseSync(obj.optJSONObject("sync") ?: obj)

        // priority is false when both keys are absent or hold unrecognised text, and id is 0 when
        // it is missing, non-numeric or not positive.
        return com.solbevan.mobile.domain.model.TechnicianReminderItem(
            id = obj.optLongCompat("id", "reminderId"),
            title = obj.optStringCompat("title"),
            body = obj.optStringCompat("body", "message", "note"),
            dueAt = obj.optStringCompat("dueAt", "due_at"),
            assignedAt = obj.optStringCompat("assignedAt", "assigned_at"),
            createdAt = obj.optStringCompat("createdAt", "created_at"),
            priority = obj.optOptionalBoolean("priority", "prioritaire") ?: false,
            installation = installation,
            assignee = assignee,
            sync = sync
        )
    }

    private fun parseInstallation(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderInstallation {
        return com.solbevan.mobile.domain.model.TechnicianReminderInstallation(
            id = obj.optLongCompat("id", "installationId"),
            code = obj.optStringCompat("code", "installationCode"),
            name = obj.optStringCompat("name", "installationName"),
            sector = obj.optStringCompat("sector", "installationSector"),
            address = obj.optStringCompat("address", "installationAddress"),
            postalCode = obj.optStringCompat("postalCode", "installationPostalCode"),
            city = obj.optStringCompat("city", "installationCity")
        )
    }

    /**
     * Key order sets precedence. For {"operatorId":0,"id":12} the zero is rejected by
     * optLongCompat and 12 is used.
     */
    private fun parseOperator(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderOperator {
        return com.solbevan.mobile.domain.model.TechnicianReminderOperator(
            operatorId = obj.optLongCompat("operatorId", "assignedOperatorId", "id"),
            operatorCode = obj.optStringCompat("operatorCode", "assigneeCode", "code"),
            operatorName = obj.optStringCompat("operatorName", "assigneeName", "name")
        )
    }

    private fun parseTopLevelInstallation(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderInstallation {
        return com.solbevan.mobile.domain.model.TechnicianReminderInstallation(
            id = obj.optLongCompat("installationId"),
            code = obj.optStringCompat("installationCode"),
            name = obj.optStringCompat("installationName"),
            sector = obj.optStringCompat("installationSector"),
            address = obj.optStringCompat("installationAddress"),
            postalCode = obj.optStringCompat("installationPostalCode"),
            city = obj.optStringCompat("installationCity")
        )
    }

    /**
     * The prefixed assignedOperator keys are tried before the generic operator and assignee keys.
     */
    private fun parseTopLevelOperator(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderOperator {
        return com.solbevan.mobile.domain.model.TechnicianReminderOperator(
            operatorId = obj.optLongCompat("assignedOperatorId", "operatorId"),
            operatorCode = obj.optStringCompat("assignedOperatorCode", "operatorCode", "assigneeCode"),
            operatorName = obj.optStringCompat("assignedOperatorName", "operatorName", "assigneeName")
        )
    }

    private fun parseSync(obj: JSONObject): com.solbevan.mobile.domain.model.TechnicianReminderSync {
        return com.solbevan.mobile.domain.model.TechnicianReminderSync(
            outboundSyncStatus = obj.optStringCompat("outboundSyncStatus", "syncStatus", "status"),
            errorText = obj.optStringCompat("errorText", "syncError", "error")
        )
    }

    /**
     * A payload starting with [ is wrapped as an object holding it under rows, so parseList
     * handles bare arrays, while parseUpdateResult then finds no reminder. Blank or unparseable
     * object text becomes an empty object, so the parsers return defaults instead of throwing.
     */
    private fun dataSource(payload: String): JSONObject {
        val trimmed = payload.trim()
        if (trimmed.startsWith("[")) {
            return JSONObject().put("rows", JSONArray(trimmed))
        }
        val root = runCatching { JSONObject(trimmed.ifBlank { "{}" }) }
            .getOrDefault(JSONObject())
        // Only one wrapper level is removed, with payload taking priority over data.
        return root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
    }

    private fun JSONObject.optStringCompat(vararg keys: String): String {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                // Non-string values are converted with toString, so the number 42 becomes "42". A
                // blank value falls through to the next key.
                val value = opt(key)?.toString()?.trim().orEmpty()
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    private fun JSONObject.optLongCompat(vararg keys: String): Long {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                // Numbers are truncated by toLong, so 3.9 becomes 3. Numeric strings such as " 17
                // " are trimmed and parsed, and other text gives null.
                val value = when (val raw = opt(key)) {
                    is Number -> raw.toLong()
                    null -> null
                    else -> raw.toString().trim().toLongOrNull()
                }
                // Zero and negative values count as missing and the next key is tried; the result
                // is 0 when none qualifies.
                if (value != null && value > 0L) return value
            }
        }
        return 0L
    }

    private fun JSONObject.optOptionalBoolean(vararg keys: String): Boolean? {
        for (key in keys) {
            if (has(key) && !isNull(key)) {
                // Unlike the other helpers, the first present non-null key decides even when its
                // text is unrecognised, returning null without trying later keys. Numbers are true
                // when toInt is non-zero, so 0.5 truncates to 0 and gives false.
                return when (val raw = opt(key)) {
                    is Boolean -> raw
                    is Number -> raw.toInt() != 0
                    else -> when (raw.toString().trim().lowercase(Locale.ROOT)) {
                        "1", "true", "ok", "done", "yes", "oui", "valid", "synced" -> true
                        "0", "false", "failed", "ko", "no", "non" -> false
                        else -> null
                    }
                }
            }
        }
        return null
    }
}
