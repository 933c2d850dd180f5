/*
 * Converts loosely shaped JSON responses about isolated technician reports into domain models, and
 * builds the JSON request body for submitting one. Each public parser starts from dataSource or
 * arraySource, which accept blank or malformed text and unwrap a "payload" or "data" envelope.
 * Fields are then read through optStringCompat, optLongCompat and optIntCompat, which try several
 * alternative key names in order and return the first usable value. Absent values become empty
 * strings or zero instead of nulls or exceptions. The object keeps no state, so its functions can
 * be called in any order.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportHistoryItem
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportOptions
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitResult

import org.json.JSONArray
import org.json.JSONObject

object TechnicianIsolatedReportRemoteParser {

    /**
     * The article array is looked up at the top level first, then under "options", then under
     * "reportOptions". If none of these holds an array, the options carry an empty list.
     */
    fun parseOptions(payload: String): TechnicianIsolatedReportOptions {
        val source = dataSource(payload)
        val articleOptions = (
            source.optJSONArray("articleOptions")
                ?: source.optJSONObject("options")?.optJSONArray("articleOptions")
                ?: source.optJSONObject("reportOptions")?.optJSONArray("articleOptions")
                ?: JSONArray()
            )
        return TechnicianIsolatedReportOptions(
            articleOptions = parseArticleOptions(articleOptions)
        )
    }

    fun parseHistory(payload: String): List<TechnicianIsolatedReportHistoryItem> {
        val array = arraySource(payload)
        return buildList {
            for (index in 0 until array.length()) {
                // Elements that are not JSON objects are skipped, so one odd entry does not drop
                // the rest of the history.
                val obj = array.optJSONObject(index) ?: continue
                add(parseHistoryItem(obj))
            }
        }
    }

    fun parseSubmitResult(payload: String): TechnicianIsolatedReportSubmitResult {
        // The message is read from the unwrapped source, while id and number come from a nested
        // "report" or "isolatedReport" object when present. Unparseable input yields a blank
        // message, id 0 and a blank number.
        val source = dataSource(payload)
        val report = source.optJSONObject("report")
            ?: source.optJSONObject("isolatedReport")
            ?: source
        return TechnicianIsolatedReportSubmitResult(
            message = source.optStringCompat("message", "detail", "result"),
            id = report.optLongCompat("id", "reportId"),
            reportNumber = report.optStringCompat("reportNumber", "numero", "number", "binsaReportNumber", "reportNumero")
        )
    }

    /**
     * Every payload field is written under a fixed key, and materials and photos are converted
     * with the private toJson extensions below, keeping list order.
     */
    fun submitPayloadToJson(payload: TechnicianIsolatedReportSubmitPayload): JSONObject {
        return JSONObject()
            .put("installationId", payload.installationId)
            .put("externalAccess", payload.externalAccess)
            .put("source", payload.source)
            .put("reportDate", payload.reportDate)
            .put("workStart", payload.workStart)
            .put("workEnd", payload.workEnd)
            .put("travelStart", payload.travelStart)
            .put("summaryText", payload.summaryText)
            .put("signerName", payload.signerName)
            .put("signatureText", payload.signatureText)
            .put("signatureStatus", payload.signatureStatus)
            .put("signIncident", payload.signIncident)
            .put("phoneCheck", payload.phoneCheck)
            .put("materials", payload.materials.toJsonArray { it.toJson() })
            .put("photos", payload.photos.toJsonArray { it.toJson() })
    }

    /**
     * Code, name and sector fall back to the nested "installation" or "apparatus" object when the
     * top-level value is blank. A blank top-level summary or status has no such fallback.
     */
    private fun parseHistoryItem(obj: JSONObject): TechnicianIsolatedReportHistoryItem {
        val installation = obj.optJSONObject("installation") ?: obj.optJSONObject("apparatus") ?: JSONObject()
        val materials = obj.optJSONArray("materials")
        val photos = obj.optJSONArray("photos")
        // Top-level values win; the nested installation object is only a fallback.
        val installationId = obj.optLongCompat("installationId").takeIf { it > 0L }
            ?: installation.optLongCompat("id", "installationId")
        return TechnicianIsolatedReportHistoryItem(
            id = obj.optLongCompat("id", "reportId", "serviceReportId"),
            reportId = obj.optStringCompat("reportId", "serviceReportId", "externalKey"),
            reportNumber = obj.optStringCompat("reportNumber", "numero", "number", "binsaReportNumber", "reportNumero"),
            reportDate = obj.optStringCompat("reportDate", "date", "eventDate", "L_DATE", "lDate"),
            createdAt = obj.optStringCompat("createdAt", "created_at", "insertedAt", "updatedAt"),
            installationId = installationId,
            installationCode = obj.optStringCompat("installationCode", "code")
                .ifBlank { installation.optStringCompat("apparatusNumber", "numeroAppareil", "numAppareil", "code", "installationCode") },
            installationName = obj.optStringCompat("installationName", "name")
                .ifBlank { installation.optStringCompat("name", "installationName", "clientName") },
            sector = obj.optStringCompat("sector", "installationSector")
                .ifBlank { installation.optStringCompat("sector", "installationSector") },
            summaryText = obj.optStringCompat("summaryText", "summary", "resolutionText", "resolution", "description"),
            materialsCount = obj.optIntCompat("materialsCount", "materialCount").takeIf { it > 0 } ?: materials?.length() ?: 0,
            photosCount = obj.optIntCompat("photosCount", "photoCount").takeIf { it > 0 } ?: photos?.length() ?: 0,
            syncStatus = obj.optStringCompat("syncStatus", "binsaSyncStatus", "status", "localSyncStatus", "state")
        )
    }

    /**
     * Entries may be objects or plain scalars. A scalar becomes an option whose id and label are
     * the same trimmed text. An option is dropped only when both its id and its label are blank.
     */
    private fun parseArticleOptions(array: JSONArray): List<TechnicianInterventionArticleOption> {
        val result = mutableListOf<TechnicianInterventionArticleOption>()
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            val option = if (value is JSONObject) {
                val id = value.optStringCompat("id", "articleId", "articleNumber", "code", "value")
                // An empty label is replaced by the id, so an entry with only "code": "A12" shows
                // "A12".
                val label = value.optStringCompat("label", "name", "display", "articleName").ifBlank { id }
                val kind = value.optStringCompat("type", "kind", "category", "articleType")
                // The first collected URL also fills the single imageUrl field; with no URLs it
                // stays empty.
                val imageUrls = value.extractImageUrls()
                TechnicianInterventionArticleOption(
                    articleId = id,
                    label = label,
                    type = kind,
                    imageUrl = imageUrls.firstOrNull().orEmpty(),
                    imageUrls = imageUrls
                )
            } else {
                val text = value?.toString().orEmpty().trim()
                TechnicianInterventionArticleOption(articleId = text, label = text)
            }
            if (option.articleId.isNotBlank() || option.label.isNotBlank()) result += option
        }
        // Keep the first option per article id, falling back to the label when the id is blank.
        return result.distinctBy { it.articleId.ifBlank { it.label } }
    }

    private fun MaintenanceMaterialLine.toJson(): JSONObject {
        // The kind falls back to the type, and the type falls back to the resolved kind. For
        // example, kind "" with type "consumable" writes "consumable" for both, and two blank
        // values write "article" for both.
        val lineKind = kind.trim().ifBlank { type.trim() }.ifBlank { "article" }
        val lineType = type.trim().ifBlank { lineKind }
        return JSONObject()
            .put("id", id)
            .put("kind", lineKind)
            .put("type", lineType)
            .put("label", label)
            .put("quantity", quantity)
            .apply {
                // The same trimmed article id is sent under three keys, and all three are left out
                // when it is blank. A blank note is left out the same way.
                articleId.trim().takeIf { it.isNotBlank() }?.let {
                    put("articleId", it)
                    put("articleNumber", it)
                    put("codeArticle", it)
                }
                note.trim().takeIf { it.isNotBlank() }?.let {
                    put("note", it)
                }
            }
    }

    private fun MaintenancePhotoItem.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("filename", filename)
            .put("mime", mime)
            .put("capturedAt", capturedAt)
            .put("dataUrl", dataUrl)
    }

    /**
     * Converts each element in list order and appends the result to a new array.
     */
    private fun <T> List<T>.toJsonArray(convert: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        this.forEach { item -> array.put(convert(item)) }
        return array
    }

    // Parses the payload leniently and unwraps an optional "payload" or "data" envelope.
    private fun dataSource(payload: String): JSONObject {
        // Blank input is parsed as "{}" and malformed JSON becomes an empty object, so callers
        // never see a parse exception. A "payload" object is preferred over a "data" object.
        val root = runCatching { JSONObject(payload.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        return root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
    }

    private fun arraySource(payload: String): JSONArray {
        val trimmed = payload.trim()
        // A bare top-level array is parsed directly. Otherwise the list keys are tried in order.
        if (trimmed.startsWith("[")) return runCatching { JSONArray(trimmed) }.getOrElse { JSONArray() }
        val root = dataSource(trimmed)
        return root.optJSONArray("rows")
            ?: root.optJSONArray("items")
            ?: root.optJSONArray("history")
            ?: root.optJSONArray("reports")
            ?: root.optJSONArray("data")
            ?: JSONArray()
    }

    /**
     * Numbers and booleans are turned into strings. JSON null and whitespace-only values are
     * skipped, so the next name is tried. For example, {"reportNumber": "  ", "numero": 42} gives
     * "42".
     */
    private fun JSONObject.optStringCompat(vararg names: String): String {
        names.forEach { name ->
            val value = if (has(name) && !isNull(name)) opt(name)?.toString().orEmpty().trim() else ""
            if (value.isNotBlank()) return value
        }
        return ""
    }

    /**
     * URLs come from two single-value lookups and from arrays under several keys. Array items may
     * be plain strings or objects with a URL-like field. The result is trimmed and cleared of
     * blanks and duplicates, keeping first occurrences with the direct URLs first.
     */
    private fun JSONObject.extractImageUrls(): List<String> {
        val directUrls = listOf(
            optStringCompat("imageUrl", "photoUrl", "thumbnailUrl", "pictureUrl", "imagePath", "photoPath"),
            optStringCompat("image", "photo", "thumbnail", "picture")
        )
        val arrayUrls = listOf("imageUrls", "photoUrls", "images", "photos", "media", "pictures")
            .flatMap { key ->
                val array = optJSONArray(key) ?: return@flatMap emptyList<String>()
                buildList {
                    for (index in 0 until array.length()) {
                        val item = array.opt(index)
                        val value = when (item) {
                            is JSONObject -> item.optStringCompat("url", "imageUrl", "photoUrl", "thumbnailUrl", "path", "src")
                            else -> item?.toString().orEmpty()
                        }
                        if (value.isNotBlank()) add(value.trim())
                    }
                }
            }
        return (directUrls + arrayUrls)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
    }

    private fun JSONObject.optLongCompat(vararg names: String): Long {
        names.forEach { name ->
            if (!has(name) || isNull(name)) return@forEach
            // Numbers are truncated by toLong, so 12.9 becomes 12. Strings are parsed after
            // trimming.
            val value = when (val raw = opt(name)) {
                is Number -> raw.toLong()
                else -> raw?.toString()?.trim()?.toLongOrNull()
            }
            // Zero, negative and unparseable values fall through to the next name, so a returned 0
            // means no positive id was found.
            if (value != null && value > 0L) return value
        }
        return 0L
    }

    private fun JSONObject.optIntCompat(vararg names: String): Int {
        names.forEach { name ->
            if (!has(name) || isNull(name)) return@forEach
            val value = when (val raw = opt(name)) {
                is Number -> raw.toInt()
                else -> raw?.toString()?.trim()?.toIntOrNull()
            }
            // Unlike optLongCompat, any parsed value is returned at once, including 0 or a
            // negative number. For example, {"materialsCount": 0, "materialCount": 5} returns 0,
            // and parseHistoryItem then falls back to the array length.
            if (value != null) return value
        }
        return 0
    }
}
