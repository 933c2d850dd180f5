/*
 * Converts JSON text from the work-order backend into technician work-order domain models, and
 * builds the JSON request bodies for creating a work order and submitting a report. Each public
 * parser first unwraps a "payload" or "data" envelope with dataSource. It then finds the
 * work-order object under one of several alternative keys and fills in missing sections from the
 * response root with withTopLevelDetailFields. Every field is read through the opt*Compat helpers,
 * which try alias keys in order and fall back to an empty string, 0 or null. Nothing is kept
 * between calls, and JSON that cannot be parsed yields defaults instead of an exception.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderChecklistDraftItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderChecklistItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateOptions
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreatePayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderCreateResult
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderInstallation
import com.solbevan.mobile.domain.model.TechnicianWorkOrderLine
import com.solbevan.mobile.domain.model.TechnicianWorkOrderListItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderLocalReport
import com.solbevan.mobile.domain.model.TechnicianWorkOrderMaterialItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderOperator
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianWorkOrderSubmitResult
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object TechnicianWorkOrderRemoteParser {
    /**
     * A missing "rows" array gives an empty list, and entries of "rows" that are not objects are
     * skipped.
     */
    fun parseList(payload: String): List<TechnicianWorkOrderListItem> =
        parseListItems(dataSource(payload).optJSONArray("rows"))

    fun parseDetail(payload: String): TechnicianWorkOrderDetail {
        val root = dataSource(payload)
        // If none of the three wrapper keys holds an object, the unwrapped root itself is treated
        // as the work order, so a flat response also parses.
        val detailObject =
            root.optJSONObject("workOrder")
                ?: root.optJSONObject("work_order")
                ?: root.optJSONObject("row")
                ?: root
        // Sections that sit beside the wrapper object, such as "lines" or "localReport" at root
        // level, are merged in only where the work-order object lacks them.
        return parseDetailObject(withTopLevelDetailFields(detailObject, root))
    }

    fun parseCreateOptions(payload: String): TechnicianWorkOrderCreateOptions {
        val root = dataSource(payload)
        // canAssignTechnician is true only when the first alias present resolves to true; absent
        // or unrecognised values give false.
        return TechnicianWorkOrderCreateOptions(
            canAssignTechnician =
                optOptionalBoolean(
                    root,
                    "canAssignTechnician",
                    "canAssignOperator",
                    "assignTechnician",
                ) == true,
            defaultOperator =
                root.optJSONObject("defaultOperator")
                    ?.let(::parseOperator)
                    ?.takeIf { it.id > 0L || it.code.isNotBlank() || it.name.isNotBlank() },
            operators = parseOperators(root.optJSONArray("operators")),
        )
    }

    fun parseCreateResult(payload: String): TechnicianWorkOrderCreateResult {
        val root = dataSource(payload)
        // Unlike parseDetail, the root counts as a work order here only if it has a positive id
        // under id, workOrderId or eventId; otherwise workOrder is null.
        val workOrderObject =
            root.optJSONObject("workOrder")
                ?: root.optJSONObject("work_order")
                ?: root.optJSONObject("row")
                ?: root.takeIf {
                    optLongCompat(it, "id", "workOrderId", "eventId") > 0L
                }
        return TechnicianWorkOrderCreateResult(
            message = optStringCompat(root, "message", "detail", "result"),
            created = root.optBoolean("created", workOrderObject != null),
            workOrder =
                workOrderObject?.let { parseDetailObject(withTopLevelDetailFields(it, root)) },
        )
    }

    fun parseSubmitResult(payload: String): TechnicianWorkOrderSubmitResult {
        val root = dataSource(payload)
        // Nested sync details may come under either "binsaSync" or "binsa"; both may be absent.
        val binsaSync = root.optJSONObject("binsaSync") ?: root.optJSONObject("binsa")
        // Top-level aliases are tried first. The nested success/synced flags are consulted only
        // when those give null, either because they are absent or because the first present one is
        // unrecognised. The result can stay null, meaning unknown.
        val syncedToBinsa =
            optOptionalBoolean(root, "syncedToBinsa", "synced", "binsaSynced")
                ?: binsaSync?.let { optOptionalBoolean(it, "success", "synced") }
        val binsaSyncStatus =
            optStringCompat(root, "binsaSyncStatus", "syncStatus", "binsaStatus", "binsa_sync_status")
                .ifBlank {
                    // Falls back to the nested status only when every top-level status alias is
                    // blank.
                    binsaSync?.let { optStringCompat(it, "status", "syncStatus", "state") }.orEmpty()
                }
        val binsaSyncError =
            optStringCompat(root, "binsaSyncError", "syncError", "binsaError", "binsa_sync_error")
                .ifBlank {
                    // binsaSyncError checks the same top-level aliases again and then nested error
                    // fields. It returns a text only when an explicit error exists or the sync
                    // looks failed.
                    binsaSyncError(root, binsaSync, syncedToBinsa, binsaSyncStatus)
                }
        // There is no fallback to the root here, so workOrder is null unless the response nests it
        // under one of these keys.
        val workOrderObject =
            root.optJSONObject("workOrder")
                ?: root.optJSONObject("work_order")
                ?: root.optJSONObject("row")
        return TechnicianWorkOrderSubmitResult(
            message = optStringCompat(root, "message", "detail", "result"),
            syncedToBinsa = syncedToBinsa,
            binsaSyncStatus = binsaSyncStatus,
            binsaSyncError = binsaSyncError,
            workOrder =
                workOrderObject?.let { parseDetailObject(withTopLevelDetailFields(it, root)) },
        )
    }

    fun createPayloadToJson(payload: TechnicianWorkOrderCreatePayload): JSONObject =
        JSONObject()
            .put("installationId", payload.installationId)
            .apply {
                // assignedOperatorId is left out entirely when null, zero or negative, rather than
                // being sent with that value.
                payload.assignedOperatorId?.takeIf { it > 0L }?.let { put("assignedOperatorId", it) }
            }
            .put("workOrderReason", payload.workOrderReason.trim())
            .put("contactName", payload.contactName.trim())
            .put("clientContact", payload.clientContact.trim())

    /**
     * The local report id is written under three key names, and workDone under three others, so
     * each group carries one value. The checklist, material and photo lists each go through the
     * toJson overload that matches their element type.
     */
    fun submitPayloadToJson(payload: TechnicianWorkOrderReportSubmitPayload): JSONObject {
        return JSONObject()
            .put("localReportId", payload.localReportId)
            .put("clientReportId", payload.localReportId)
            .put("idempotencyKey", payload.localReportId)
            .put("reportOpenedAt", payload.reportOpenedAt)
            .put("startedAt", payload.startedAt)
            .put("finishedAt", payload.finishedAt)
            .put("workDone", payload.workDone)
            .put("resolutionText", payload.workDone)
            .put("reportText", payload.workDone)
            .put("signerName", payload.signerName)
            .put("signatureIncident", payload.signatureIncident)
            .put("checklist", payload.checklist.toJsonArray(::toJson))
            .put("materials", payload.materials.toJsonArray(::toJson))
            .put("photos", payload.photos.toJsonArray(::toJson))
    }

    /**
     * A null array is treated as empty.
     */
    private fun parseListItems(source: JSONArray?): List<TechnicianWorkOrderListItem> =
        (source ?: JSONArray()).mapObjects(::parseListItem)

    private fun parseListItem(source: JSONObject): TechnicianWorkOrderListItem {
        // Despite the variable name, this reads the "source" key, and only when it holds an
        // object.
        val sourcePayload = source.optJSONObject("source")
        return TechnicianWorkOrderListItem(
            id = optLongCompat(source, "id", "workOrderId", "eventId"),
            number =
                optStringCompat(
                    source,
                    "number",
                    "workOrderNumber",
                    "numero",
                    "numeroOt",
                ),
            title =
                optStringCompat(
                    source,
                    "title",
                    "motif",
                    "reason",
                    "workOrderReason",
                ),
            date =
                optStringCompat(
                    source,
                    "date",
                    "eventDate",
                    "createdAt",
                    "receivedAt",
                ),
            statusBucket = optStringCompat(source, "statusBucket", "bucket"),
            statusLabel =
                optStringCompat(
                    source,
                    "statusLabel",
                    "status",
                    "state",
                    "statusText",
                ),
            installation =
                parseInstallation(source.optJSONObject("installation") ?: source),
            operator = parseOperator(source.optJSONObject("operator")),
            sourceMode =
                sourcePayload?.let { optStringCompat(it, "sourceMode", "mode") }
                    ?: optStringCompat(source, "sourceMode", "source"),
        )
    }

    private fun parseDetailObject(source: JSONObject): TechnicianWorkOrderDetail {
        val sourcePayload = source.optJSONObject("source")
        // Only scalar values of "sourcePayload" reach sourceFields; nested objects and arrays are
        // dropped by toStringMap.
        val rawModel = source.optJSONObject("sourcePayload") ?: JSONObject()
        return TechnicianWorkOrderDetail(
            id = optLongCompat(source, "id", "workOrderId", "eventId"),
            number =
                optStringCompat(
                    source,
                    "number",
                    "workOrderNumber",
                    "numero",
                    "numeroOt",
                ),
            title =
                optStringCompat(
                    source,
                    "title",
                    "motif",
                    "reason",
                    "workOrderReason",
                ),
            date =
                optStringCompat(
                    source,
                    "date",
                    "eventDate",
                    "createdAt",
                    "receivedAt",
                ),
            statusBucket = optStringCompat(source, "statusBucket", "bucket"),
            statusLabel =
                optStringCompat(
                    source,
                    "statusLabel",
                    "status",
                    "state",
                    "statusText",
                ),
            canValidateReport = source.optBoolean("canValidateReport", false),
            installation =
                parseInstallation(source.optJSONObject("installation") ?: source),
            operator = parseOperator(source.optJSONObject("operator")),
            sourceMode =
                sourcePayload?.let { optStringCompat(it, "sourceMode", "mode") }
                    ?: optStringCompat(source, "sourceMode", "source"),
            lines =
                parseLines(
                    source.optJSONArray("lines")
                        ?: source.optJSONArray("workLines")
                        ?: source.optJSONArray("workOrderLines"),
                ),
            checklist =
                parseChecklist(
                    source.optJSONArray("checklist")
                        ?: source.optJSONArray("checklistItems")
                        ?: source.optJSONArray("checks"),
                ),
            materials =
                parseMaterials(
                    source.optJSONArray("materials")
                        ?: source.optJSONArray("material"),
                ),
            photos = parsePhotos(source.optJSONArray("photos")),
            localReport =
                (
                    source.optJSONObject("localReport")
                        ?: source.optJSONObject("report")
                        ?: source.optJSONObject("finalReport")
                )?.let(::parseLocalReport),
            sourceFields = rawModel.toStringMap(),
        )
    }

    private fun parseInstallation(source: JSONObject?): TechnicianWorkOrderInstallation {
        val value = source ?: JSONObject()
        // The apparatus number falls back to the installation code. For {"code":"C12"}, both code
        // and apparatusNumber become "C12".
        val apparatusNumber =
            optStringCompat(
                value,
                "apparatusNumber",
                "numeroAppareil",
                "numAppareil",
                "appareilNumero",
                "appareilNo",
                "deviceNumber",
                "installationNumber",
            )
        val chantierNumber = optStringCompat(value, "code", "installationCode")
        // The same key feeds two fields. For {"binsaCode":"B7"}, binsaApparatusCode and
        // sourceRecordKey are both "B7", because sourceRecordKey falls back to it.
        val recordKey =
            optStringCompat(
                value,
                "binsaApparatusCode",
                "sourceRecordKey",
                "technicalApparatusCode",
                "apparatusCode",
                "binsaCode",
            )
        // When the installation is read from a flat work-order item, "id" is the item's own id, so
        // it is used whenever installationId is absent or not positive.
        return TechnicianWorkOrderInstallation(
            id = optLongCompat(value, "installationId", "id"),
            code = chantierNumber,
            apparatusNumber = apparatusNumber.ifBlank { chantierNumber },
            binsaApparatusCode = recordKey,
            sourceRecordKey = optStringCompat(value, "sourceRecordKey").ifBlank { recordKey },
            name = optStringCompat(value, "name", "installationName", "clientName"),
            sector = optStringCompat(value, "sector", "installationSector"),
            address = optStringCompat(value, "address", "installationAddress"),
            postalCode = optStringCompat(value, "postalCode", "npa"),
            city = optStringCompat(value, "city", "locality"),
            accessInfo = optStringCompat(value, "accessInfo", "access", "acces"),
            accesBatiment =
                optStringCompat(
                    value,
                    "accesBatiment",
                    "accessBuilding",
                    "buildingAccess",
                ),
            digicode = optStringCompat(value, "digicode", "digiCode"),
            observationPda =
                optStringCompat(
                    value,
                    "observationPda",
                    "observationPDA",
                    "pdaObservation",
                ),
            note =
                optStringCompat(
                    value,
                    "note",
                    "observationAppareil",
                    "apparatusObservation",
                ),
            latitude = optDoubleOrNull(value, "latitude"),
            longitude = optDoubleOrNull(value, "longitude"),
            hasGeolocation =
                optOptionalBoolean(value, "hasGeolocation", "has_geolocation") == true,
            mapsUrl = optStringCompat(value, "mapsUrl", "maps_url"),
            mapsSource = optStringCompat(value, "mapsSource", "maps_source"),
            geolocationSource =
                optStringCompat(value, "geolocationSource", "geolocation_source"),
            geolocationSyncedAt =
                optStringCompat(value, "geolocationSyncedAt", "geolocation_synced_at"),
        )
    }

    private fun parseOperator(source: JSONObject?): TechnicianWorkOrderOperator {
        val value = source ?: JSONObject()
        // "value", "label" and "display" let option-style entries such as {"value":3,"label":"X"}
        // map to an operator.
        return TechnicianWorkOrderOperator(
            id = optLongCompat(value, "id", "operatorId", "assignedOperatorId", "value"),
            code = optStringCompat(value, "code", "operatorCode"),
            name = optStringCompat(value, "name", "operatorName", "label", "display"),
        )
    }

    private fun parseOperators(source: JSONArray?): List<TechnicianWorkOrderOperator> {
        val array = source ?: JSONArray()
        return buildList {
            // A plain string entry becomes a name-only operator. A null entry becomes a blank name
            // and is removed by the filter below.
            for (index in 0 until array.length()) {
                val value = array.opt(index)
                add(
                    when (value) {
                        is JSONObject -> parseOperator(value)
                        else -> TechnicianWorkOrderOperator(name = value?.toString().orEmpty().trim())
                    },
                )
            }
        }
            .filter { operator ->
                operator.id > 0L || operator.code.isNotBlank() || operator.name.isNotBlank()
            }
            .distinctBy { operator ->
                operator.id.takeIf { it > 0L }
                    ?.let { "id:$it" }
                    ?: operator.code
                        .takeIf(String::isNotBlank)
                        ?.let { "code:${it.lowercase(Locale.ROOT)}" }
                    ?: "name:${operator.name.lowercase(Locale.ROOT)}"
            }
    }

    private fun parseLines(source: JSONArray?): List<TechnicianWorkOrderLine> =
        (source ?: JSONArray()).mapObjects { value ->
            TechnicianWorkOrderLine(
                title = optStringCompat(value, "title", "label", "name"),
                type = optStringCompat(value, "type", "typeLabel"),
                startedAt = optStringCompat(value, "startedAt", "startAt", "dateStart"),
                finishedAt = optStringCompat(value, "finishedAt", "finishAt", "dateEnd"),
                operatorName = optStringCompat(value, "operatorName", "technicianName"),
                operatorCode = optStringCompat(value, "operatorCode", "technicianCode"),
                resolution =
                    optStringCompat(value, "resolution", "workDone", "reportText"),
                observations =
                    optStringCompat(value, "observations", "observation", "comment"),
                duration =
                    optStringCompat(value, "duration", "hours", "timeSpent"),
                finalized = value.optBoolean("finalized", false),
            )
        }

    private fun parseChecklist(source: JSONArray?): List<TechnicianWorkOrderChecklistItem> =
        (source ?: JSONArray()).mapObjectsIndexed { index, value ->
            TechnicianWorkOrderChecklistItem(
                id = optStringCompat(value, "id", "key", "code").ifBlank { "check-$index" },
                label = optStringCompat(value, "label", "title", "name"),
                value = optStringCompat(value, "value", "display"),
                checked = optOptionalBoolean(value, "checked", "done", "valid", "ok"),
                status = optStringCompat(value, "status", "state"),
                comment = optStringCompat(value, "comment", "note", "observations"),
            )
        }

    private fun parseMaterials(source: JSONArray?): List<TechnicianWorkOrderMaterialItem> =
        (source ?: JSONArray()).mapObjects { value ->
            TechnicianWorkOrderMaterialItem(
                articleNumber =
                    optStringCompat(
                        value,
                        "articleNumber",
                        "articleId",
                        "code",
                        "codeArticle",
                    ),
                articleName =
                    optStringCompat(
                        value,
                        "articleName",
                        "label",
                        "name",
                        "designation",
                    ),
                quantity = optStringCompat(value, "quantity", "qty"),
                unitPrice = optStringCompat(value, "unitPrice"),
                totalPrice = optStringCompat(value, "totalPrice"),
            )
        }

    private fun parsePhotos(source: JSONArray?): List<MaintenancePhotoItem> =
        (source ?: JSONArray()).mapObjectsIndexed { index, value ->
            MaintenancePhotoItem(
                id = optStringCompat(value, "id").ifBlank { "photo-$index" },
                filename = optStringCompat(value, "filename", "name").ifBlank { "photo-${index + 1}.jpg" },
                mime = optStringCompat(value, "mime", "contentType").ifBlank { "image/jpeg" },
                capturedAt = optStringCompat(value, "capturedAt", "createdAt"),
                dataUrl = optStringCompat(value, "dataUrl", "url"),
            )
        }

    private fun parseLocalReport(source: JSONObject): TechnicianWorkOrderLocalReport {
        // The editable form fields may sit under "payload" or "form"; when neither exists, an
        // empty object is used.
        val payload = source.optJSONObject("payload") ?: source.optJSONObject("form") ?: JSONObject()
        return TechnicianWorkOrderLocalReport(
            id = optStringCompat(source, "id", "reportId", "number"),
            createdAt = optStringCompat(source, "createdAt", "date", "finishedAt"),
            updatedAt = optStringCompat(source, "updatedAt"),
            summary =
                optStringCompat(source, "summary", "workDone", "resolutionText", "reportText")
                    .ifBlank {
                        // The summary is read from the report first, and from the form only if
                        // every report-level alias is blank.
                        optStringCompat(payload, "workDone", "resolutionText", "reportText", "summary")
                    },
            fields = if (payload.length() > 0L) payload.toStringMap() else source.toStringMap(),
        )
    }

    // Unwraps an optional "payload"/"data" envelope; unparseable input yields an empty object.
    private fun dataSource(payload: String): JSONObject {
        // Blank input is parsed as "{}". Only one envelope level is removed, and a "payload" value
        // that is not an object falls through to "data", then to the root.
        val root = runCatching { JSONObject(payload.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        return root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
    }

    private fun withTopLevelDetailFields(detailObject: JSONObject, root: JSONObject): JSONObject {
        // Copying through toString gives a new object, so the puts below do not add keys to the
        // response root. When the detail object is the root itself, every copy is skipped because
        // the keys already exist.
        return JSONObject(detailObject.toString()).apply {
            copyObjectFieldIfMissing(root, this, "source")
            copyObjectFieldIfMissing(root, this, "sourcePayload")
            copyObjectFieldIfMissing(root, this, "localReport")
            copyObjectFieldIfMissing(root, this, "report")
            copyArrayFieldIfMissing(root, this, "lines")
            copyArrayFieldIfMissing(root, this, "workLines")
            copyArrayFieldIfMissing(root, this, "workOrderLines")
            copyArrayFieldIfMissing(root, this, "checklist")
            copyArrayFieldIfMissing(root, this, "checklistItems")
            copyArrayFieldIfMissing(root, this, "materials")
            copyArrayFieldIfMissing(root, this, "photos")
        }
    }

    private fun copyObjectFieldIfMissing(source: JSONObject, target: JSONObject, key: String) {
        // has() is true for an explicit JSON null, so a null in the target blocks the copy. Copied
        // values are the root's own instances, not duplicates.
        if (!target.has(key)) source.optJSONObject(key)?.let { target.put(key, it) }
    }

    private fun copyArrayFieldIfMissing(source: JSONObject, target: JSONObject, key: String) {
        // Nothing is copied when the root's value under this key is not an array.
        if (!target.has(key)) source.optJSONArray(key)?.let { target.put(key, it) }
    }

    /**
     * Checklist draft values are written as they are, without trimming.
     */
    private fun toJson(item: TechnicianWorkOrderChecklistDraftItem): JSONObject =
        JSONObject()
            .put("id", item.id)
            .put("label", item.label)
            .put("checked", item.checked)
            .put("comment", item.comment)

    private fun toJson(line: MaintenanceMaterialLine): JSONObject {
        val kind = line.kind.trim()
        // The type falls back to the kind, and then to "article". Kind " service " with a blank
        // type gives kind "service" and type "service".
        val type = line.type.trim().ifBlank { kind.ifBlank { "article" } }
        // The trimmed article id is sent under three key names; quantity is written without
        // changes.
        val articleId = line.articleId.trim()
        return JSONObject()
            .put("id", line.id)
            .put("kind", kind.ifBlank { "article" })
            .put("type", type)
            .put("articleId", articleId)
            .put("articleNumber", articleId)
            .put("codeArticle", articleId)
            .put("label", line.label.trim())
            .put("quantity", line.quantity)
            .put("note", line.note.trim())
    }

    /**
     * Photo fields are sent unchanged, including the full dataUrl.
     */
    private fun toJson(photo: MaintenancePhotoItem): JSONObject =
        JSONObject()
            .put("id", photo.id)
            .put("filename", photo.filename)
            .put("mime", photo.mime)
            .put("capturedAt", photo.capturedAt)
            .put("dataUrl", photo.dataUrl)

    private fun <T> List<T>.toJsonArray(mapper: (T) -> JSONObject): JSONArray =
        JSONArray().apply { forEach { put(mapper(it)) } }

    private inline fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
        mapObjectsIndexed { _, value -> transform(value) }

    // Maps the object entries of the array; the index passed is the entry's position in the array.
    private inline fun <T> JSONArray.mapObjectsIndexed(transform: (index: Int, value: JSONObject) -> T): List<T> =
        buildList {
            for (index in 0 until length()) {
                // Strings, numbers and nulls in the array are skipped silently but still use up an
                // index.
                optJSONObject(index)?.let { add(transform(index, it)) }
            }
        }

    private fun JSONObject.toStringMap(): Map<String, String> =
        keys()
            .asSequence()
            .mapNotNull { key ->
                val value = opt(key)
                // JSON nulls and nested structures are left out. Numbers and booleans become text,
                // so 3 becomes "3" and true becomes "true".
                if (value == null || value == JSONObject.NULL || value is JSONObject || value is JSONArray) {
                    null
                } else {
                    key to value.toString()
                }
            }
            .toMap()

    private fun optStringCompat(source: JSONObject, vararg keys: String): String {
        // Aliases are tried in order, and a value that is blank after trimming moves on to the
        // next alias. For {"number":"  ","numero":"42"}, the result is "42". Non-string values are
        // returned as their text.
        keys.forEach { key ->
            if (source.has(key) && !source.isNull(key)) {
                val value = source.opt(key)?.toString()?.trim().orEmpty()
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    private fun optLongCompat(source: JSONObject, vararg keys: String): Long {
        keys.forEach { key ->
            if (source.has(key) && !source.isNull(key)) {
                val value = source.opt(key)
                // Numbers are truncated, so 12.9 becomes 12. Strings must be whole integers, so
                // "12.0" is rejected.
                val longValue = (value as? Number)?.toLong() ?: value?.toString()?.trim()?.toLongOrNull()
                // Zero, negative and unparseable values move on to the next alias. For
                // {"id":"-1","workOrderId":"8"}, the result is 8, and 0 is returned when nothing
                // qualifies.
                if (longValue != null && longValue > 0L) return longValue
            }
        }
        return 0L
    }

    private fun optDoubleOrNull(source: JSONObject, vararg keys: String): Double? {
        keys.forEach { key ->
            if (source.has(key) && !source.isNull(key)) {
                val value = source.opt(key)
                when (value) {
                    is Number -> return value.toDouble()
                    is String -> value.trim().replace(',', '.').toDoubleOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    // The first present, non-null key decides; unrecognized values yield null.
    private fun optOptionalBoolean(source: JSONObject, vararg keys: String): Boolean? {
        // Unlike the string and number readers, this does not move on to later aliases after an
        // unrecognised value.
        keys.forEach { key ->
            if (source.has(key) && !source.isNull(key)) {
                val value = source.opt(key)
                when (value) {
                    is Boolean -> return value
                    is Number -> return value.toInt() != 0
                }
                // Text matching ignores case, so "Oui" and "YES" are true, "KO" is false and
                // "maybe" is null.
                when (value?.toString()?.trim()?.lowercase()) {
                    "1", "true", "yes", "oui", "ok", "done", "valid", "synced" -> return true
                    "0", "false", "no", "non", "ko", "failed" -> return false
                    else -> return null
                }
            }
        }
        return null
    }

    private fun binsaSyncError(
        root: JSONObject,
        binsaSync: JSONObject?,
        syncedToBinsa: Boolean?,
        binsaStatus: String,
    ): String {
        // Nested error fields are consulted only when every top-level alias is blank. An "errors"
        // array would be returned as its JSON text.
        val explicitError =
            optStringCompat(root, "binsaSyncError", "syncError", "binsaError", "binsa_sync_error")
                .ifBlank {
                    binsaSync?.let { optStringCompat(it, "error", "errors", "exception", "message") }.orEmpty()
                }
        if (explicitError.isNotBlank()) return explicitError
        // An unknown sync state (null) with a non-failing status counts as no error. A failure
        // needs either synced == false or a status such as "FAILED", compared without regard to
        // case.
        if (syncedToBinsa != false && binsaStatus.trim().lowercase() !in setOf("failed", "failure", "error", "ko", "nok", "false")) {
            return ""
        }
        // For a failed sync with no explicit error, the nested detail or result is used. For
        // example, synced false with {"detail":"timeout"} gives "timeout".
        return binsaSync?.let { optStringCompat(it, "detail", "result") }.orEmpty()
    }
}
