/*
 * Converts JSON text from the technician intervention endpoints into domain models, and converts
 * report and creation payloads into JSON request bodies. Each public parse function first calls
 * dataSource, which unwraps a "payload" or "data" envelope and turns blank or unparseable text
 * into an empty object, so bad JSON yields default-filled models instead of exceptions. Responses
 * that carry a detail go through withTopLevelDetailFields, which copies sibling fields of the
 * envelope into the nested intervention before parseDetailObject reads it. Fields are read with
 * the optXxxCompat helpers, which try alternate key names in order and return an empty string,
 * zero or null when none gives a usable value. Report option lists fall back to the built-in lists
 * below when the server sends none.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianInterventionClassificationDisplay
import com.solbevan.mobile.domain.model.TechnicianInterventionClassificationDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionCreatePayload
import com.solbevan.mobile.domain.model.TechnicianInterventionCreateResult
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionExistingMaterial
import com.solbevan.mobile.domain.model.TechnicianInterventionInstallation
import com.solbevan.mobile.domain.model.TechnicianInterventionLine
import com.solbevan.mobile.domain.model.TechnicianInterventionListItem
import com.solbevan.mobile.domain.model.TechnicianInterventionOperator
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDetails
import com.solbevan.mobile.domain.model.TechnicianInterventionReportOption
import com.solbevan.mobile.domain.model.TechnicianInterventionReportOptions
import com.solbevan.mobile.domain.model.TechnicianInterventionReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianInterventionStructuredField
import com.solbevan.mobile.domain.model.TechnicianInterventionStructuredSection
import com.solbevan.mobile.domain.model.TechnicianInterventionSubmitResult
import com.solbevan.mobile.domain.model.TechnicianInterventionSummary
import com.solbevan.mobile.domain.model.TechnicianInterventionTransferInfo
import com.solbevan.mobile.domain.model.TechnicianInterventionTransferResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state; the fallback lists are read-only values shared by every call.
 */
object TechnicianInterventionRemoteParser {
    /**
     * Used by parseReportOptions when none of the origin keys yields a non-blank option.
     */
    private val fallbackOriginOptions = listOf(
        TechnicianInterventionReportOption("0001", "Autre"),
        TechnicianInterventionReportOption("0002", "Dégât d'eau"),
        TechnicianInterventionReportOption("0003", "Dégât d'eau intempérie"),
        TechnicianInterventionReportOption("0004", "Demande de contrôle"),
        TechnicianInterventionReportOption("0005", "Demande par une entreprise externe"),
        TechnicianInterventionReportOption("0006", "Mauvaise utilisation"),
        TechnicianInterventionReportOption("0007", "Panne constatée durant l'entretien"),
        TechnicianInterventionReportOption("0008", "Panne intempestive"),
        TechnicianInterventionReportOption("0009", "Panne lumière bouton palier"),
        TechnicianInterventionReportOption("0010", "Panne lumière cabine"),
        TechnicianInterventionReportOption("0011", "Panne totale"),
        TechnicianInterventionReportOption("0012", "Problème téléphone de secours"),
        TechnicianInterventionReportOption("0013", "Ramassage objet"),
        TechnicianInterventionReportOption("0014", "Vandalisme / malveillance"),
        TechnicianInterventionReportOption("0015", "Appel du téléphone de secours"),
    )
    /**
     * Used when none of the localization keys yields an option.
     */
    private val fallbackLocalizationOptions = listOf(
        TechnicianInterventionReportOption("0001", "Armoire"),
        TechnicianInterventionReportOption("0002", "Cabine"),
        TechnicianInterventionReportOption("0003", "Gaine"),
        TechnicianInterventionReportOption("0004", "Machinerie"),
        TechnicianInterventionReportOption("0005", "Palier"),
        TechnicianInterventionReportOption("0006", "Autre"),
    )
    /**
     * Used when none of the equipment keys yields an option.
     */
    private val fallbackEquipmentOptions = listOf(
        TechnicianInterventionReportOption("0001", "Électrique"),
        TechnicianInterventionReportOption("0002", "Électronique"),
        TechnicianInterventionReportOption("0003", "Mécanique"),
        TechnicianInterventionReportOption("0004", "Hydraulique"),
        TechnicianInterventionReportOption("0005", "Autre"),
    )
    /**
     * Used when none of the state keys yields an option.
     */
    private val fallbackStateOptions = listOf(
        TechnicianInterventionReportOption("0001", "Objet trouvé"),
        TechnicianInterventionReportOption("0002", "Panne constatée"),
        TechnicianInterventionReportOption("0003", "Rien à signaler"),
        TechnicianInterventionReportOption("0004", "Tout fonctionne lors de la visite"),
        TechnicianInterventionReportOption("0005", "Autre"),
        TechnicianInterventionReportOption("0006", "Pas de communication avec la cabine"),
    )
    /**
     * Used when neither "action" nor "actions" yields an option.
     */
    private val fallbackActionOptions = listOf(
        TechnicianInterventionReportOption("0002", "Lubrification et essai"),
        TechnicianInterventionReportOption("0003", "Réglage et essai"),
        TechnicianInterventionReportOption("0004", "Réparation définitive"),
        TechnicianInterventionReportOption("0005", "Réparation provisoire"),
        TechnicianInterventionReportOption("0006", "Tout fonctionne lors de la visite"),
        TechnicianInterventionReportOption("0007", "Vérification et essai"),
        TechnicianInterventionReportOption("0008", "Autre"),
        TechnicianInterventionReportOption("0009", "Rappel de la cabine"),
    )
    /**
     * Used when none of the closure keys yields an option.
     */
    private val fallbackClosureOptions = listOf(
        TechnicianInterventionReportOption("0001", "Appareil à l'arrêt"),
        TechnicianInterventionReportOption("0002", "Remise en service définitive"),
        TechnicianInterventionReportOption("0003", "Remise en service provisoire"),
        TechnicianInterventionReportOption("0004", "Tout fonctionne lors de la visite"),
        TechnicianInterventionReportOption("0005", "Autre"),
        TechnicianInterventionReportOption("0006", "Erreur"),
    )

    /**
     * The rows array is parsed first so its size can stand in for the count. optIntCompat stops at
     * the first alias that parses, even when it is zero, so
     * {"pendingCount":0,"pending":5,"rows":[{},{}]} takes 0, fails the positive check and reports
     * 2, not 5. A missing fingerprint becomes an empty string.
     */
    fun parseSummary(payload: String): TechnicianInterventionSummary {
        val data = dataSource(payload)
        val items = parseListItems(data.optJSONArray("rows"))
        return TechnicianInterventionSummary(
            pendingCount = data.optIntCompat("pendingCount", "pending", "totalRows").takeIf { it > 0 } ?: items.size,
            rows = items,
            fingerprint = data.optStringCompat("fingerprint", "signature"),
        )
    }

    /**
     * Returns an empty list when "rows" is missing or is not an array; entries that are not
     * objects are skipped.
     */
    fun parseList(payload: String): List<TechnicianInterventionListItem> {
        return parseListItems(dataSource(payload).optJSONArray("rows"))
    }

    /**
     * Prefers the "intervention" object, then "row", and merges envelope siblings into it. When
     * neither is present, the unwrapped data object is treated as the detail itself.
     */
    fun parseDetail(payload: String): TechnicianInterventionDetail {
        val data = dataSource(payload)
        val detailObject = data.optJSONObject("intervention")
            ?: data.optJSONObject("row")
        return parseDetailObject(
            detailObject?.let { withTopLevelDetailFields(it, data) }
                ?: data
        )
    }

    /**
     * The sync object may sit under "binsaSync" or "binsa". The synced flag comes from the
     * top-level keys first and then from that object's success/synced. It stays null when neither
     * source gives a recognised value.
     */
    fun parseCreateResult(payload: String): TechnicianInterventionCreateResult {
        val data = dataSource(payload)
        val binsa = data.optJSONObject("binsaSync") ?: data.optJSONObject("binsa")
        val syncedToBinsa = data.optOptionalBoolean("syncedToBinsa", "synced", "binsaSynced")
            ?: binsa?.optOptionalBoolean("success", "synced")
        // Unlike parseSubmitResult, the status is taken only from the nested sync object, never
        // from top-level keys.
        val binsaSyncStatus = binsa?.optStringCompat("status", "syncStatus", "state").orEmpty()
        val intervention = data.optJSONObject("intervention")
            ?.let { parseDetailObject(withTopLevelDetailFields(it, data)) }
        // When "created" is absent, it defaults to true exactly when an intervention object was
        // parsed.
        return TechnicianInterventionCreateResult(
            message = data.optStringCompat("message", "detail", "result"),
            created = data.optBoolean("created", intervention != null),
            syncedToBinsa = syncedToBinsa,
            binsaSyncStatus = binsaSyncStatus,
            binsaSyncError = binsaSyncError(data, binsa, syncedToBinsa, binsaSyncStatus),
            intervention = intervention,
        )
    }

    /**
     * Reads the sync fields in the same order as parseCreateResult, except that status and error
     * are first looked up on the top-level object under several spellings.
     */
    fun parseSubmitResult(payload: String): TechnicianInterventionSubmitResult {
        val data = dataSource(payload)
        val binsa = data.optJSONObject("binsaSync") ?: data.optJSONObject("binsa")
        val syncedToBinsa = data.optOptionalBoolean("syncedToBinsa", "synced", "binsaSynced")
            ?: binsa?.optOptionalBoolean("success", "synced")
        // A blank or absent top-level status falls through to status/syncStatus/state on the
        // nested sync object.
        val binsaSyncStatus = data.optStringCompat("binsaSyncStatus", "syncStatus", "binsaStatus", "binsa_sync_status")
            .ifBlank { binsa?.optStringCompat("status", "syncStatus", "state").orEmpty() }
        return TechnicianInterventionSubmitResult(
            message = data.optStringCompat("message", "detail", "result"),
            syncedToBinsa = syncedToBinsa,
            binsaSyncStatus = binsaSyncStatus,
            binsaSyncError = data.optStringCompat("binsaSyncError", "syncError", "binsaError", "binsa_sync_error")
                .ifBlank { binsaSyncError(data, binsa, syncedToBinsa, binsaSyncStatus) },
            intervention = data.optJSONObject("intervention")?.let { parseDetailObject(withTopLevelDetailFields(it, data)) },
        )
    }

    /**
     * The nested intervention is parsed as sent, without merging envelope siblings. Its
     * reportOptions, materials and photos therefore come only from inside that object.
     */
    fun parseTransferResult(payload: String): TechnicianInterventionTransferResult {
        val data = dataSource(payload)
        return TechnicianInterventionTransferResult(
            message = data.optStringCompat("message", "detail", "result"),
            intervention = data.optJSONObject("intervention")?.let(::parseDetailObject),
        )
    }

    /**
     * The local report id goes out under three keys so the server can match it under any of them.
     * Blank phone-control code and status become "not_done", and a blank signature incident
     * becomes "aucun". Every other field is written as held by the payload.
     */
    fun submitPayloadToJson(payload: TechnicianInterventionReportSubmitPayload): JSONObject {
        return JSONObject()
            .put("localReportId", payload.localReportId)
            .put("clientReportId", payload.localReportId)
            .put("idempotencyKey", payload.localReportId)
            .put("reportOpenedAt", payload.reportOpenedAt)
            .put("resolutionText", payload.resolutionText)
            .put("apparatusObservationText", payload.apparatusObservationText)
            .put("phoneControlCode", payload.phoneControlCode.ifBlank { "not_done" })
            .put("phoneControlStatus", payload.phoneControlStatus.ifBlank { "not_done" })
            .put("signerName", payload.signerName)
            .put("signerFloor", payload.signerFloor)
            .put("signatureIncident", payload.signatureIncident.ifBlank { "aucun" })
            .put("classification", payload.classification.toJson())
            .put("materials", payload.materials.toJsonArray { it.toJson() })
            .put("photos", payload.photos.toJsonArray { it.toJson() })
            .put("startedAt", payload.startedAt)
            .put("finishedAt", payload.finishedAt)
            .put("contactName", payload.contactName)
            .put("contactPhone", payload.contactPhone)
            .put("contactFloor", payload.contactFloor)
            .put("interventionReason", payload.interventionReason)
            .put("observationsText", payload.observationsText)
            .put("deviceState", payload.deviceState)
            .put("stopType", payload.stopType)
            .put("stopReason", payload.stopReason)
            .put("blockedFloor", payload.blockedFloor)
    }

    /**
     * The two contact fields fill each other: the trimmed contactName falls back to clientContact,
     * and clientContact falls back to the resolved contactName. For example, contactName " " with
     * clientContact "A" sends "A" in both. The trimmed reason is sent as both title and
     * interventionReason.
     */
    fun createPayloadToJson(payload: TechnicianInterventionCreatePayload): JSONObject {
        val contactName = payload.contactName.trim().ifBlank { payload.clientContact.trim() }
        val motif = payload.interventionReason.trim()
        return JSONObject()
            .put("installationId", payload.installationId)
            .put("title", motif)
            .put("contactName", contactName)
            .put("clientContact", payload.clientContact.trim().ifBlank { contactName })
            .put("interventionReason", motif)
            .put("deviceState", payload.deviceState.trim())
            .put("stopType", payload.stopType.trim())
            .put("stopReason", payload.stopReason.trim())
            .put("blockedFloor", payload.blockedFloor.trim())
    }

    /**
     * A null array gives an empty list, and entries that are not JSON objects are dropped.
     */
    private fun parseListItems(array: JSONArray?): List<TechnicianInterventionListItem> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index -> rows.optJSONObject(index)?.let(::parseListItem) }
    }

    /**
     * If the row's nested "line" names an operator by name or code, a small operator object is
     * built from those line fields. Otherwise the row's "operator" object is used, and when that
     * is also absent parseOperator returns blanks.
     */
    private fun parseListItem(item: JSONObject): TechnicianInterventionListItem {
        val operatorObject = item.optJSONObject("line")
            ?.takeIf { it.optStringCompat("operatorName", "operatorCode").isNotBlank() }
            ?.let {
                JSONObject()
                    .put("code", it.optStringCompat("operatorCode"))
                    .put("name", it.optStringCompat("operatorName"))
            }
            ?: item.optJSONObject("operator")
        // Installation fields may be nested under "installation" or lie flat on the row; with no
        // nested object the row itself is read.
        return TechnicianInterventionListItem(
            id = item.optLongCompat("id", "workOrderId", "eventId"),
            number = item.optStringCompat("number", "workOrderNumber", "interventionNumber"),
            title = item.optStringCompat("title", "motif", "reason"),
            typeLabel = item.optStringCompat("typeLabel", "type", "kind"),
            date = item.optStringCompat("date", "eventDate", "receivedAt", "createdAt"),
            status = item.optStringCompat("status", "state"),
            statusBucket = item.optStringCompat("statusBucket", "bucket"),
            statusLabel = item.optStringCompat("statusLabel", "statusText", "statusDisplay"),
            installation = parseInstallation(item.optJSONObject("installation") ?: item),
            operator = parseOperator(operatorObject),
            transfer = item.optJSONObject("transfer")?.let(::parseTransferInfo),
        )
    }

    /**
     * Reads the same identity and status aliases as parseListItem, so list rows and details agree
     * for one payload. The detail-only parts are read from sub-objects that
     * withTopLevelDetailFields may have filled from the envelope.
     */
    private fun parseDetailObject(data: JSONObject): TechnicianInterventionDetail {
        val source = data.optJSONObject("source")
        val sourcePayload = data.optJSONObject("sourcePayload") ?: JSONObject()
        val reportForm = data.optJSONObject("localReport")
            ?.optJSONObject("payload")
            ?.optJSONObject("form")
            ?: JSONObject()
        val reportDetailsJson = data.optJSONObject("reportDetails")
        // Stays null when "reportDetails" is absent, which makes the materials and photos below
        // fall back to the top-level arrays.
        val reportDetails = reportDetailsJson?.let(::parseReportDetails)
        return TechnicianInterventionDetail(
            id = data.optLongCompat("id", "workOrderId", "eventId"),
            number = data.optStringCompat("number", "workOrderNumber", "interventionNumber"),
            title = data.optStringCompat("title", "motif", "reason"),
            typeLabel = data.optStringCompat("typeLabel", "type", "kind"),
            date = data.optStringCompat("date", "eventDate", "receivedAt", "createdAt"),
            status = data.optStringCompat("status", "state"),
            statusBucket = data.optStringCompat("statusBucket", "bucket"),
            statusLabel = data.optStringCompat("statusLabel", "statusText", "statusDisplay"),
            canValidateReport = data.optBoolean("canValidateReport", false),
            canTransfer = data.optBoolean("canTransfer", false),
            syncedToBinsa = data.optOptionalBoolean("syncedToBinsa", "synced", "binsaSynced"),
            installation = parseInstallation(data.optJSONObject("installation") ?: data),
            operator = parseOperator(data.optJSONObject("operator")),
            line = parseLine(data.optJSONObject("line")),
            lines = parseLines(data.optJSONArray("lines")),
            sourceMode = source?.optStringCompat("sourceMode", "mode") ?: data.optStringCompat("sourceMode", "mode"),
            sourceFields = sourcePayload.toStringMap(),
            createdFromServer = sourcePayload.optBoolean("createdFromServer", false) ||
                sourcePayload.optBoolean("serverCreated", false) ||
                data.optBoolean("createdFromServer", false) ||
                data.optBoolean("serverCreated", false),
            reportOptions = parseReportOptions(data.optJSONObject("reportOptions")),
            transferOperators = parseOperators(data.optJSONArray("transferOperators")),
            reportDetails = reportDetails,
            materials = reportDetails?.materials?.takeIf { it.isNotEmpty() }
                ?: parseExistingMaterials(data.optJSONArray("materials")),
            photos = reportDetails?.photos?.takeIf { it.isNotEmpty() }
                ?: parsePhotos(data.optJSONArray("photos")),
        ).let { detail ->
            if (reportForm.length() == 0) detail else detail.copy(
                materials = detail.materials,
                photos = detail.photos,
            )
        }
    }

    /**
     * A null object yields an installation whose strings are all empty, whose id is 0 and whose
     * coordinates are null. Code and apparatus number share one value: the first apparatus-number
     * alias, else installationCode/code.
     */
    private fun parseInstallation(item: JSONObject?): TechnicianInterventionInstallation {
        val installation = item ?: JSONObject()
        val apparatusNumber = installation.optStringCompat(
            "apparatusNumber",
            "numeroAppareil",
            "numAppareil",
            "appareilNumero",
            "appareilNo",
            "deviceNumber",
            "installationNumber",
        )
        val installationCode = installation.optStringCompat("installationCode", "code")
        // "sourceRecordKey" is also an alias here, so {"sourceRecordKey":"Y"} alone gives "Y" for
        // both binsaApparatusCode and sourceRecordKey.
        // {"binsaApparatusCode":"X","sourceRecordKey":"Y"} gives X and Y.
        val technicalApparatusCode = installation.optStringCompat(
            "binsaApparatusCode",
            "sourceRecordKey",
            "technicalApparatusCode",
            "apparatusCode",
            "binsaCode",
        )
        return TechnicianInterventionInstallation(
            id = installation.optLongCompat("installationId", "id"),
            code = apparatusNumber.ifBlank { installationCode },
            apparatusNumber = apparatusNumber.ifBlank { installationCode },
            binsaApparatusCode = technicalApparatusCode,
            sourceRecordKey = installation.optStringCompat("sourceRecordKey").ifBlank { technicalApparatusCode },
            name = installation.optStringCompat("name", "installationName", "clientName"),
            sector = installation.optStringCompat("sector", "installationSector"),
            address = installation.optStringCompat("address", "installationAddress"),
            postalCode = installation.optStringCompat("postalCode", "npa"),
            city = installation.optStringCompat("city", "locality"),
            accessInfo = installation.optStringCompat("accessInfo", "access", "acces"),
            accesBatiment = installation.optStringCompat("accesBatiment", "accessBuilding", "buildingAccess"),
            digicode = installation.optStringCompat("digicode", "digiCode"),
            observationPda = installation.optStringCompat("observationPda", "observationPDA", "pdaObservation"),
            note = installation.optStringCompat(
                "observationAppareil",
                "apparatusObservation",
                "deviceObservation",
                "equipmentObservation",
                "note",
            ),
            latitude = installation.optDoubleOrNull("latitude"),
            longitude = installation.optDoubleOrNull("longitude"),
            hasGeolocation = installation.optOptionalBoolean("hasGeolocation", "has_geolocation") ?: false,
            mapsUrl = installation.optStringCompat("mapsUrl", "maps_url"),
            mapsSource = installation.optStringCompat("mapsSource", "maps_source"),
            geolocationSource = installation.optStringCompat("geolocationSource", "geolocation_source"),
            geolocationSyncedAt = installation.optStringCompat("geolocationSyncedAt", "geolocation_synced_at"),
        )
    }

    /**
     * A null object gives an operator with empty code and name; the targetOperatorCode alias lets
     * transfer objects be read directly.
     */
    private fun parseOperator(item: JSONObject?): TechnicianInterventionOperator {
        val operator = item ?: JSONObject()
        return TechnicianInterventionOperator(
            code = operator.optStringCompat("code", "operatorCode", "targetOperatorCode"),
            name = operator.optStringCompat("name", "operatorName", "label"),
        )
    }

    /**
     * Entries may be objects or plain values; a plain value's text is passed as the single
     * positional argument. Entries blank in both code and name are dropped. Duplicates are keyed
     * by code, or by name when code is blank, and the first is kept. For example,
     * [{"code":"A","name":"x"},{"code":"A","name":"y"}] keeps only x.
     */
    private fun parseOperators(array: JSONArray?): List<TechnicianInterventionOperator> {
        val rows = array ?: JSONArray()
        return (0 until rows.length())
            .mapNotNull { index ->
                when (val item = rows.opt(index)) {
                    is JSONObject -> parseOperator(item)
                    else -> TechnicianInterventionOperator(item?.toString().orEmpty())
                }
            }
            .filter { it.code.isNotBlank() || it.name.isNotBlank() }
            .distinctBy { it.code.ifBlank { it.name } }
    }

    /**
     * The target operator comes from "targetOperator" when present, else from the transfer
     * object's own code and name keys.
     */
    private fun parseTransferInfo(transfer: JSONObject): TechnicianInterventionTransferInfo {
        return TechnicianInterventionTransferInfo(
            status = transfer.optStringCompat("status", "state"),
            targetOperator = parseOperator(transfer.optJSONObject("targetOperator") ?: transfer),
        )
    }

    /**
     * A null line gives all-empty strings and finalized = false.
     */
    private fun parseLine(line: JSONObject?): TechnicianInterventionLine {
        val item = line ?: JSONObject()
        return TechnicianInterventionLine(
            type = item.optStringCompat("type", "typeLabel"),
            startedAt = item.optStringCompat("startedAt", "startAt"),
            finishedAt = item.optStringCompat("finishedAt", "finishAt"),
            operatorCode = item.optStringCompat("operatorCode"),
            operatorName = item.optStringCompat("operatorName"),
            resolution = item.optStringCompat("resolution"),
            observations = item.optStringCompat("observations", "observation"),
            signerName = item.optStringCompat("signerName", "signer"),
            finalized = item.optBoolean("finalized", false),
        )
    }

    /**
     * Entries that are not objects are skipped, so the list may be shorter than the array.
     */
    private fun parseLines(array: JSONArray?): List<TechnicianInterventionLine> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index -> rows.optJSONObject(index)?.let(::parseLine) }
    }

    /**
     * Keys map onto fields as follows: "failure" feeds failure, "action"/"actions" feed
     * action, and "concept" feeds concept. An empty or missing server list falls back to
     * the built-in list for origin, localization, equipment, state, action and closure. Failure,
     * concept, signature incident and article options have no fallback and may be empty.
     */
    private fun parseReportOptions(options: JSONObject?): TechnicianInterventionReportOptions {
        val item = options ?: JSONObject()
        val original = item.optJSONArray("failure").parseOptions()
        val reworked = item.parseOptionsByKeys("action", "actions")
        val corrected = item.optJSONArray("concept").parseOptions()
        val origin = item.parseOptionsByKeys("origin", "origins", "origine", "origines")
            .ifEmpty { fallbackOriginOptions }
        val localization = item.parseOptionsByKeys("localization", "localizations", "localisation", "localisations")
            .ifEmpty { fallbackLocalizationOptions }
        val equipment = item.parseOptionsByKeys("equipment", "equipments", "equipement", "equipements")
            .ifEmpty { fallbackEquipmentOptions }
        val obtainedState = item.parseOptionsByKeys("state", "states", "etat", "etats")
            .ifEmpty { fallbackStateOptions }
        // Reuses the action list read above, so the action keys are looked up only once.
        val outcome = reworked.ifEmpty { fallbackActionOptions }
        val closure = item.parseOptionsByKeys("closure", "closures", "cloture", "clotures")
            .ifEmpty { fallbackClosureOptions }
        val origin2 = item.parseOptionsByKeys(
            "signatureIncident",
            "signatureIncidents",
            "signatureIncidentOptions",
            "incidentSignature",
            "incidentSignatures",
        )
        // Article options have no fallback. withTopLevelDetailFields may have copied them from the
        // envelope's top level.
        val articleOptions = item.optJSONArray("articleOptions").parseArticleOptions()
        return TechnicianInterventionReportOptions(
            origin = origin,
            localization = localization,
            equipment = equipment,
            state = obtainedState,
            closure = closure,
            signatureIncident = origin2,
            failure = original,
            action = outcome,
            concept = corrected,
            articleOptions = articleOptions,
        )
    }

    // Returns the options of the first key whose array yields at least one option.
    private fun JSONObject.parseOptionsByKeys(vararg names: String): List<TechnicianInterventionReportOption> {
        for (name in names) {
            val options = optJSONArray(name).parseOptions()
            // A key holding an empty, blank-only or non-array value does not stop the search; the
            // next spelling is tried.
            if (options.isNotEmpty()) return options
        }
        return emptyList()
    }

    /**
     * Object entries take value from value/code/id, and label falls back to value. Scalars use
     * their text for both. Blank values are dropped and duplicates by value keep the first:
     * ["A","A",{"code":"B"}] gives (A,A),(B,B).
     */
    private fun JSONArray?.parseOptions(): List<TechnicianInterventionReportOption> {
        val rows = this ?: JSONArray()
        return (0 until rows.length())
            .mapNotNull { index ->
                val item = rows.opt(index)
                when (item) {
                    is JSONObject -> {
                        // optStringCompat trims, so " B " and "B" count as the same value when
                        // duplicates are removed.
                        val value = item.optStringCompat("value", "code", "id")
                        TechnicianInterventionReportOption(
                            value = value,
                            label = item.optStringCompat("display", "label", "name").ifBlank { value },
                        )
                    }
                    else -> {
                        // Numbers and booleans become their text, so 3 gives the option ("3","3").
                        val value = item?.toString().orEmpty().trim()
                        TechnicianInterventionReportOption(value, value)
                    }
                }
            }
            .filter { it.value.isNotBlank() }
            .distinctBy { it.value }
    }

    /**
     * Objects take their id from the first non-blank alias and their label from the label aliases,
     * falling back to the id. Plain values use their trimmed text for both. An entry survives if
     * id or label is non-blank. Duplicates are keyed by id, or by label when id is blank, and the
     * first is kept.
     */
    private fun JSONArray?.parseArticleOptions(): List<TechnicianInterventionArticleOption> {
        val rows = this ?: JSONArray()
        return (0 until rows.length())
            .mapNotNull { index ->
                val item = rows.opt(index)
                when (item) {
                    is JSONObject -> {
                        val articleId = item.optStringCompat("id", "articleId", "articleNumber", "code", "value")
                        TechnicianInterventionArticleOption(
                            articleId = articleId,
                            label = item.optStringCompat("label", "name", "display", "articleName").ifBlank { articleId },
                            type = item.optStringCompat("type", "kind", "category", "articleType"),
                            imageUrl = item.extractImageUrls().firstOrNull().orEmpty(),
                            imageUrls = item.extractImageUrls(),
                        )
                    }
                    else -> {
                        val articleId = item?.toString().orEmpty().trim()
                        TechnicianInterventionArticleOption(articleId, articleId)
                    }
                }
            }
            .filter { it.articleId.isNotBlank() || it.label.isNotBlank() }
            .distinctBy { it.articleId.ifBlank { it.label } }
    }

    /**
     * Without "linkedServiceReport", the linked id and date are empty strings; the other parts are
     * each empty when their array is absent.
     */
    private fun parseReportDetails(details: JSONObject): TechnicianInterventionReportDetails {
        val report = details.optJSONObject("linkedServiceReport") ?: JSONObject()
        return TechnicianInterventionReportDetails(
            sections = parseSections(details.optJSONArray("sections")),
            classification = parseClassification(details.optJSONArray("classification")),
            materials = parseExistingMaterials(details.optJSONArray("materials")),
            photos = parsePhotos(details.optJSONArray("photos")),
            linkedReportId = report.optStringCompat("id", "number", "reportNumber"),
            linkedReportDate = report.optStringCompat("date", "reportDate"),
        )
    }

    /**
     * Entries that are not objects are skipped; a section without "fields" gets an empty field
     * list.
     */
    private fun parseSections(array: JSONArray?): List<TechnicianInterventionStructuredSection> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            rows.optJSONObject(index)?.let {
                TechnicianInterventionStructuredSection(
                    key = it.optStringCompat("key"),
                    title = it.optStringCompat("title", "label"),
                    fields = parseStructuredFields(it.optJSONArray("fields")),
                )
            }
        }
    }

    /**
     * The value falls back from "value" to "referenceLabel" to "code", while display is read only
     * from "display".
     */
    private fun parseStructuredFields(array: JSONArray?): List<TechnicianInterventionStructuredField> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            rows.optJSONObject(index)?.let {
                TechnicianInterventionStructuredField(
                    key = it.optStringCompat("key"),
                    label = it.optStringCompat("label", "name"),
                    value = it.optStringCompat("value", "referenceLabel", "code"),
                    display = it.optStringCompat("display"),
                )
            }
        }
    }

    /**
     * Unlike structured fields, value and code are kept apart, each read from its own single key.
     */
    private fun parseClassification(array: JSONArray?): List<TechnicianInterventionClassificationDisplay> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            rows.optJSONObject(index)?.let {
                TechnicianInterventionClassificationDisplay(
                    key = it.optStringCompat("key"),
                    label = it.optStringCompat("label", "name"),
                    value = it.optStringCompat("value"),
                    code = it.optStringCompat("code"),
                    display = it.optStringCompat("display"),
                )
            }
        }
    }

    /**
     * Quantity and prices are kept as trimmed text of whatever JSON value is sent, so 2 becomes
     * "2" and 2.5 becomes "2.5".
     */
    private fun parseExistingMaterials(array: JSONArray?): List<TechnicianInterventionExistingMaterial> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            rows.optJSONObject(index)?.let {
                TechnicianInterventionExistingMaterial(
                    articleNumber = it.optStringCompat("articleNumber", "articleId", "code"),
                    articleName = it.optStringCompat("articleName", "label", "name"),
                    quantity = it.optStringCompat("quantity", "qty"),
                    unitPrice = it.optStringCompat("unitPrice"),
                    totalPrice = it.optStringCompat("totalPrice"),
                )
            }
        }
    }

    /**
     * Entries without a dataUrl or url are dropped. The defaults use the entry's position in the
     * source array, not among the kept entries: at index 2 the id defaults to "photo-2" and the
     * filename to "photo-3.jpg". The MIME type defaults to image/jpeg.
     */
    private fun parsePhotos(array: JSONArray?): List<MaintenancePhotoItem> {
        val rows = array ?: JSONArray()
        return (0 until rows.length()).mapNotNull { index ->
            val item = rows.optJSONObject(index) ?: return@mapNotNull null
            val dataUrl = item.optStringCompat("dataUrl", "url")
            if (dataUrl.isBlank()) return@mapNotNull null
            MaintenancePhotoItem(
                id = item.optStringCompat("id").ifBlank { "photo-$index" },
                filename = item.optStringCompat("filename", "name").ifBlank { "photo-${index + 1}.jpg" },
                mime = item.optStringCompat("mime", "contentType").ifBlank { "image/jpeg" },
                capturedAt = item.optStringCompat("capturedAt", "createdAt"),
                dataUrl = dataUrl,
            )
        }
    }

    private fun dataSource(payload: String): JSONObject {
        // Blank text is parsed as "{}", and any parse failure gives an empty object instead of
        // throwing.
        val root = runCatching { JSONObject(payload.ifBlank { "{}" }) }.getOrDefault(JSONObject())
        // Only one envelope level is removed, with "payload" preferred over "data". A root holding
        // neither is returned as is.
        return root.optJSONObject("payload") ?: root.optJSONObject("data") ?: root
    }

    /**
     * Re-parsing the intervention's JSON text builds a separate tree, so adding keys here never
     * changes the caller's object. Objects and arrays taken from root are inserted as the same
     * instances.
     */
    private fun withTopLevelDetailFields(intervention: JSONObject, root: JSONObject): JSONObject {
        val enriched = JSONObject(intervention.toString())
        // The reportOptions object is inserted before it is filled, so the merges below show up in
        // the returned object.
        val reportOptions = enriched.optJSONObject("reportOptions") ?: JSONObject().also {
            enriched.put("reportOptions", it)
        }
        fun copyObjectIfMissing(name: String) {
            // has() is true even for a JSON null value, so an intervention key set to null blocks
            // the envelope's value from being copied.
            if (!enriched.has(name)) {
                root.optJSONObject(name)?.let { enriched.put(name, it) }
            }
        }
        fun copyArrayIfMissing(name: String) {
            if (!enriched.has(name)) {
                root.optJSONArray(name)?.let { enriched.put(name, it) }
            }
        }
        copyObjectIfMissing("sourcePayload")
        copyObjectIfMissing("localReport")
        copyObjectIfMissing("reportDetails")
        copyArrayIfMissing("materials")
        copyArrayIfMissing("photos")
        copyArrayIfMissing("transferOperators")
        // Keys already in the intervention's reportOptions win. With nested {"origin":a} and root
        // {"origin":b,"closure":c}, the result is origin a and closure c.
        root.optJSONObject("reportOptions")?.let { nested ->
            nested.keys().forEach { key ->
                if (!reportOptions.has(key)) reportOptions.put(key, nested.opt(key))
            }
        }
        // Runs after the nested merge, so an articleOptions array inside root.reportOptions takes
        // precedence over a top-level one.
        root.optJSONArray("articleOptions")?.let { articles ->
            if (!reportOptions.has("articleOptions")) reportOptions.put("articleOptions", articles)
        }
        return enriched
    }

    /**
     * Writes the classification choices under the same key names parseReportOptions reads options
     * from, plus "organ".
     */
    private fun TechnicianInterventionClassificationDraft.toJson(): JSONObject {
        return JSONObject()
            .put("origin", origin)
            .put("localization", localization)
            .put("equipment", equipment)
            .put("state", state)
            .put("action", action)
            .put("closure", closure)
            .put("organ", organ)
    }

    /**
     * The article id is sent under three keys. type falls back to the normalised kind when blank,
     * so kind and type are both filled.
     */
    private fun MaintenanceMaterialLine.toJson(): JSONObject {
        val normalizedKind = normalizeMaterialKind(kind = kind, type = type, label = label)
        return JSONObject()
            .put("id", id)
            .put("kind", normalizedKind)
            .put("type", type.trim().ifBlank { normalizedKind })
            .put("articleId", articleId)
            .put("articleNumber", articleId)
            .put("codeArticle", articleId)
            .put("label", label)
            .put("quantity", quantity)
    }

    /**
     * Kind, type and label are joined, lowercased and matched by substring. Labor terms are
     * checked first, then "other"/"autre"; an already valid kind is kept; anything else is
     * "article". Example: label "Main d'oeuvre" gives "labor", and kind "article" with label
     * "Autre pièce" gives "other".
     */
    private fun normalizeMaterialKind(kind: String, type: String, label: String): String {
        val raw = listOf(kind, type, label).joinToString(" ").trim().lowercase()
        return when {
            listOf("labor", "labour", "main_d", "main-d", "main d", "oeuvre", "\u00c5\u201cuvre").any { raw.contains(it.lowercase()) } ->
                "labor"
            listOf("other", "autre").any { raw.contains(it) } -> "other"
            kind.trim().lowercase() in setOf("article", "labor", "other") -> kind.trim().lowercase()
            else -> "article"
        }
    }

    /**
     * Uses the same keys that parsePhotos reads back, with the id, filename and MIME type sent as
     * held.
     */
    private fun MaintenancePhotoItem.toJson(): JSONObject {
        return JSONObject()
            .put("id", id)
            .put("filename", filename)
            .put("mime", mime)
            .put("capturedAt", capturedAt)
            .put("dataUrl", dataUrl)
    }

    /**
     * Keeps the list's order; an empty list gives an empty array.
     */
    private fun <T> List<T>.toJsonArray(convert: (T) -> JSONObject): JSONArray {
        return JSONArray().apply {
            this@toJsonArray.forEach { put(convert(it)) }
        }
    }

    /**
     * Nested objects and arrays become their JSON text, numbers their text, and JSON null an empty
     * string.
     */
    private fun JSONObject.toStringMap(): Map<String, String> {
        return keys().asSequence().associateWith { key -> opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty() }
    }

    /**
     * Returns the first alias whose trimmed text is non-blank. A blank or null value moves on to
     * the next alias instead of returning. Numbers become text, so {"id":5} read as a string gives
     * "5".
     */
    private fun JSONObject.optStringCompat(vararg names: String): String {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = opt(name).takeIf { it != JSONObject.NULL }?.toString().orEmpty().trim()
                if (value.isNotBlank()) return value
            }
        }
        return ""
    }

    /**
     * The two single-value lookups come first, then the array entries in key order. The result is
     * trimmed, stripped of blanks and de-duplicated, keeping the first occurrence.
     */
    private fun JSONObject.extractImageUrls(): List<String> {
        val single = listOf(
            optStringCompat("imageUrl", "photoUrl", "thumbnailUrl", "pictureUrl", "imagePath", "photoPath"),
            optStringCompat("image", "photo", "thumbnail", "picture"),
        )
        val list = mutableListOf<String>()
        for (name in listOf("imageUrls", "photoUrls", "images", "photos", "media", "pictures")) {
            // Keys that are absent or not arrays are skipped; array items may be URL strings or
            // objects carrying one.
            val array = optJSONArray(name) ?: continue
            for (index in 0 until array.length()) {
                val item = array.opt(index)
                val value = when (item) {
                    is JSONObject -> item.optStringCompat("url", "imageUrl", "photoUrl", "thumbnailUrl", "path", "src")
                    else -> item?.toString().orEmpty()
                }.trim()
                if (value.isNotBlank()) list += value
            }
        }
        return (single + list).map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    /**
     * Only positive values are accepted, so zero, negatives and unparseable text move on to the
     * next alias. {"id":0,"workOrderId":"42"} gives 42. A number 3.9 truncates to 3, while the
     * string "3.9" fails and is skipped.
     */
    private fun JSONObject.optLongCompat(vararg names: String): Long {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = opt(name)
                val parsed = when (value) {
                    is Number -> value.toLong()
                    null -> null
                    else -> value.toString().trim().toLongOrNull()
                }
                if (parsed != null && parsed > 0L) return parsed
            }
        }
        return 0L
    }

    /**
     * Strings with a decimal comma are accepted: "46,5" gives 46.5. Values of other types, and
     * strings that still do not parse, move on to the next name.
     */
    private fun JSONObject.optDoubleOrNull(vararg names: String): Double? {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = opt(name)
                when (value) {
                    is Number -> return value.toDouble()
                    is String -> value.trim().replace(',', '.').toDoubleOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Unlike optLongCompat, the first parseable value is returned even when zero or negative. A
     * number 7.8 truncates to 7.
     */
    private fun JSONObject.optIntCompat(vararg names: String): Int {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = opt(name)
                val parsed = when (value) {
                    is Number -> value.toInt()
                    null -> null
                    else -> value.toString().trim().toIntOrNull()
                }
                if (parsed != null) return parsed
            }
        }
        return 0
    }

    /**
     * Returns on the first present non-null key, even when its text is unrecognised. So
     * {"synced":"maybe","binsaSynced":true} gives null without reading binsaSynced. Any non-zero
     * number counts as true.
     */
    private fun JSONObject.optOptionalBoolean(vararg names: String): Boolean? {
        for (name in names) {
            if (has(name) && !isNull(name)) {
                val value = opt(name)
                return when (value) {
                    is Boolean -> value
                    is Number -> value.toInt() != 0
                    else -> when (value?.toString()?.trim()?.lowercase()) {
                        "1", "true", "synced", "oui", "yes" -> true
                        "0", "false", "failed", "non", "no" -> false
                        else -> null
                    }
                }
            }
        }
        return null
    }

    /**
     * An explicit error string wins: first the top-level error keys, then error, errors, exception
     * or stack on the sync object. Failing that, a false synced flag or a failure status (trimmed,
     * case-insensitive) returns the sync object's message. For example, a null flag, status "KO"
     * and {"message":"timeout"} give "timeout". Otherwise the result is empty.
     */
    private fun binsaSyncError(
        data: JSONObject,
        binsa: JSONObject?,
        syncedToBinsa: Boolean?,
        binsaStatus: String,
    ): String {
        val explicitError = data.optStringCompat("binsaSyncError", "syncError", "binsaError", "binsa_sync_error")
            .ifBlank { binsa?.optStringCompat("error", "errors", "exception", "stack").orEmpty() }
        if (explicitError.isNotBlank()) return explicitError

        val statusFailed = syncedToBinsa == false ||
            binsaStatus.trim().lowercase() in setOf("failed", "failure", "error", "ko", "nok", "false")
        return if (statusFailed) binsa?.optStringCompat("message", "detail", "result").orEmpty() else ""
    }
}
