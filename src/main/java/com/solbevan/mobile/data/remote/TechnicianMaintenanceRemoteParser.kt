/*
 * Converts maintenance JSON from the server into domain models, and turns submit and batch
 * payloads back into JSON for sending. Reads are tolerant: each field tries a list of alias keys
 * through `optFirstString` and the other private `JSONObject` helpers at the end of the file, then
 * falls back to a default, so a missing or oddly named key never throws. A blank or malformed
 * payload becomes an empty object and so yields default values instead of an exception. Nested
 * structures go through private per-type parsers, and list parsers skip entries that lack their
 * identifying fields. The object keeps no state, so the public functions can be called in any
 * order.
 */
package com.solbevan.mobile.data.remote

import com.solbevan.mobile.domain.model.MaintenanceActiveTransfer
import com.solbevan.mobile.domain.model.MaintenanceApparatusInfo
import com.solbevan.mobile.domain.model.MaintenanceArticleOption
import com.solbevan.mobile.domain.model.MaintenanceBatchPayload
import com.solbevan.mobile.domain.model.MaintenanceBatchProgressEvent
import com.solbevan.mobile.domain.model.MaintenanceBatchResultEntry
import com.solbevan.mobile.domain.model.MaintenanceBatchSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceChecklistDefinition
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem
import com.solbevan.mobile.domain.model.MaintenanceDoneItem
import com.solbevan.mobile.domain.model.MaintenanceDraftContext
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenanceOperatorInfo
import com.solbevan.mobile.domain.model.MaintenanceOtInfo
import com.solbevan.mobile.domain.model.MaintenancePhoneCheckOption
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.MaintenanceReminderItem
import com.solbevan.mobile.domain.model.MaintenanceReminderOperator
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import com.solbevan.mobile.domain.model.MaintenanceSubmitResult
import com.solbevan.mobile.domain.model.MaintenanceSubmittedReport
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields; every function works only on its arguments and the JSON objects it builds.
 */
object TechnicianMaintenanceRemoteParser {
    /**
     * Reads the draft either at the top level or inside a `data` wrapper. Installation id, code
     * and name fall back to the context installation when the root lacks them. The draft fields
     * come from `draft`, or else `report`, and `warnings` may be an array or a single string.
     */
    fun parseDraftPayload(payload: String): MaintenanceDraftPayload {
        val source = parseRoot(payload)
        // Picks which object holds the draft. For example, {"draft":{...}} uses the source itself,
        // while {"data":{"context":{...}}} switches to the `data` object. A payload with neither
        // keeps the source, so every field then takes its default.
        val root = when {
            source.has("draft") || source.has("context") -> source
            source.optJSONObject("data") != null -> source.optJSONObject("data") ?: source
            else -> source
        }
        // The context is parsed first because its installation supplies the fallback id, code and
        // name below. A missing `context` still gives a context object with all default values.
        val context = parseDraftContext(root.optJSONObject("context"))
        val installation = context.installation
        // `optLong` with a default means an absent or non-numeric `installationId` takes the
        // context installation's id.
        return MaintenanceDraftPayload(
            installationId = root.optLong("installationId", installation.id),
            installationCode = root.optFirstString(
                "apparatusNumber",
                "numeroAppareil",
                "numAppareil",
                "appareilNumero",
                "appareilNo",
                "deviceNumber",
                "installationNumber",
            ).ifBlank {
                // Reached only when none of the apparatus-number aliases holds a non-blank value.
                // Plain `installationCode` or `code` comes next, and the context installation's
                // code is the last resort.
                root.optFirstString("installationCode", "code")
            }.ifBlank {
                installation.code
            },
            installationName = root.optFirstString("installationName", "name").ifBlank { installation.name },
            draft = parseDraftFields(root.optJSONObject("draft") ?: root.optJSONObject("report")),
            context = context,
            warnings = parseStringList(root.opt("warnings")),
        )
    }

    /**
     * Unwraps an optional `data` object. `installation` stays null when the key is missing or not
     * an object. `report` is always present, with an empty report number if none is found.
     */
    fun parseSubmitResult(payload: String): MaintenanceSubmitResult {
        val source = parseRoot(payload)
        val root = source.optJSONObject("data") ?: source
        return MaintenanceSubmitResult(
            message = root.optFirstString("message", "detail", "result"),
            installation = root.optJSONObject("installation")?.let(::parseInstallation),
            report = parseSubmittedReport(root.optJSONObject("report")),
        )
    }

    /**
     * Parses a whole batch response into one entry per result object, plus overall counts.
     */
    fun parseBatchSubmitResult(payload: String): MaintenanceBatchSubmitResult {
        val root = parseRoot(payload)
        val data = root.optJSONObject("data") ?: root
        val results = mutableListOf<MaintenanceBatchResultEntry>()
        // A missing or non-array `results` gives zero entries. Both counts then default to 0
        // unless the server sends them.
        val array = data.optJSONArray("results") ?: JSONArray()
        for (index in 0 until array.length()) {
            // Non-object entries are skipped, so positions in `results` need not match positions
            // in the server array.
            val item = array.optJSONObject(index) ?: continue
            // Uses the nested `installation` object when there is one. Otherwise builds a minimal
            // installation from flat keys, which is null when no id, code or name is present.
            val installation = item.optJSONObject("installation")?.let(::parseInstallation) ?: parseProgressInstallation(item)
            val status = item.optFirstString("status", "result")
            // Explicit `success` or `ok` flags win over everything else, then the status text.
            // After that, an entry that carries an installation, nested or built from flat id,
            // code or name, and no `error` text counts as a success.
            val success = when {
                item.has("success") -> item.optBoolean("success")
                item.has("ok") -> item.optBoolean("ok")
                status.equals("ok", ignoreCase = true) || status.equals("success", ignoreCase = true) -> true
                // The status is lowercased before this set test. Unlike `parseProgressSuccess`,
                // the "synced" variants are not listed here, so such entries fall through to the
                // installation test.
                status.lowercase() in setOf("error", "failed", "failure", "ko", "erreur") -> false
                // For example, {"installationId":12} with no flag, status or error builds an
                // installation with id 12 and counts as a success.
                // {"installationId":12,"error":"x"} counts as a failure.
                installation != null && item.optFirstString("error").isBlank() -> true
                else -> false
            }
            // `installationId` prefers the item's own key, then the parsed installation's id, then
            // 0. The report merges a nested `report` with flat report-number keys through
            // `submittedReportObject`.
            results.add(
                MaintenanceBatchResultEntry(
                    installationId = item.optLong("installationId", installation?.id ?: 0L),
                    success = success,
                    message = item.optFirstString("message", "error", "detail"),
                    report = parseSubmittedReport(submittedReportObject(item)),
                    installation = installation,
                ),
            )
        }
        // Top-level message aliases are read from the unwrapped `data` object, not from each
        // entry.
        val message = data.optFirstString("message", "detail", "result")
        // Counts the server sends win. Otherwise they are tallied from the parsed entries: three
        // entries with two successes and no counts give successCount 2 and failureCount 1.
        return MaintenanceBatchSubmitResult(
            message = message,
            successCount = data.optInt("successCount", results.count { it.success }),
            failureCount = data.optInt("failureCount", results.count { !it.success }),
            results = results,
        )
    }

    /**
     * Parses one line of a line-by-line progress stream. It returns null for blank lines, text
     * that is not a JSON object, and objects without a `type` or `event`, so the caller can skip
     * those lines.
     */
    fun parseBatchProgressEvent(line: String): MaintenanceBatchProgressEvent? {
        val trimmed = line.trim()
        if (trimmed.isBlank()) return null
        // `runCatching` absorbs the `JSONException` thrown for invalid JSON or a top-level array.
        val root = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
        // The type is lowercased, so "RESULT" and "result" both match the checks below.
        val type = root.optFirstString("type", "event").lowercase()
        if (type.isBlank()) return null
        val installation = parseProgressInstallation(root)
        // Without a nested `report`, a synthetic one is built from the flat report-number aliases.
        // This list has no plain `number` key, unlike `submittedReportObject`.
        val report = root.optJSONObject("report") ?: JSONObject().apply {
            root.optFirstString("reportNumber", "reportNumero", "numero", "binsaReportNumber")
                .takeIf { it.isNotBlank() }
                ?.let { put("reportNumber", it) }
        }
        // Only "result" events carry an entry. For that type `parseProgressSuccess` never returns
        // null, so the `?: false` is not reached from this call.
        val entry = if (type == "result") {
            MaintenanceBatchResultEntry(
                installationId = root.optLong("installationId", installation?.id ?: 0L),
                success = parseProgressSuccess(type, root, installation) ?: false,
                message = root.optFirstString("message", "error", "detail"),
                report = parseSubmittedReport(report),
                installation = installation,
            )
        } else {
            null
        }
        // A "done" line is parsed a second time as a full batch result from the same text. That
        // gives its `results` array and its counts, or tallies of its entries.
        val done = if (type == "done") parseBatchSubmitResult(trimmed) else null
        // Each count prefers the line's own key and then the parsed done result. For non-done
        // lines the count is 0 when the key is absent. `totalRequested` falls back to `total`.
        return MaintenanceBatchProgressEvent(
            type = type,
            index = root.optInt("index", 0),
            totalRequested = root.optInt("totalRequested", root.optInt("total", 0)),
            installationId = root.optLong("installationId", installation?.id ?: 0L),
            code = root.optFirstString("code", "installationCode").ifBlank { installation?.code.orEmpty() },
            name = root.optFirstString("name", "installationName").ifBlank { installation?.name.orEmpty() },
            successCount = root.optInt("successCount", done?.successCount ?: 0),
            failureCount = root.optInt("failureCount", done?.failureCount ?: 0),
            message = root.optFirstString("message", "error", "detail"),
            result = entry,
            finalResult = done,
        )
    }

    /**
     * Lists finished maintenance rows. Every text field defaults to an empty string, and
     * `installationId` to 0.
     */
    fun parseDoneItems(payload: String): List<MaintenanceDoneItem> {
        val source = parseRoot(payload)
        val root = source.optJSONObject("data") ?: source
        // Looks for the rows under `rows`, `items` or `data` inside the unwrapped object, then
        // under `rows` on the raw source.
        val rows = root.optJSONArray("rows")
            ?: root.optJSONArray("items")
            ?: root.optJSONArray("data")
            ?: if (source.has("rows")) source.optJSONArray("rows") else JSONArray()
        val output = mutableListOf<MaintenanceDoneItem>()
        for (index in 0 until rows.length()) {
            val item = rows.optJSONObject(index) ?: continue
            val code = item.optFirstString("code", "installationCode")
            val name = item.optFirstString("name", "installationName")
            val reportNumber = item.optFirstString("reportNumber")
            val reportExternalKey = item.optFirstString("reportExternalKey")
            // A row needs at least one of code, name, report number or external key. Rows with
            // none of the four are dropped.
            if (code.isBlank() && name.isBlank() && reportNumber.isBlank() && reportExternalKey.isBlank()) continue
            output.add(
                MaintenanceDoneItem(
                    eventId = item.optFirstString("eventId"),
                    reportId = item.optFirstString("reportId"),
                    installationId = item.optLong("installationId", 0L),
                    installationCode = code,
                    installationName = name,
                    sector = item.optFirstString("sector", "installationSector"),
                    postalCode = item.optFirstString("postalCode"),
                    city = item.optFirstString("city"),
                    eventDate = item.optFirstString("eventDate"),
                    eventDateLabel = item.optFirstString("eventDateLabel"),
                    reportNumber = reportNumber,
                    reportExternalKey = reportExternalKey,
                    sourceLabel = item.optFirstString("sourceLabel"),
                    sourceMode = item.optFirstString("sourceMode"),
                    eventSource = item.optFirstString("eventSource"),
                    operatorCode = item.optFirstString("operatorCode"),
                    operatorName = item.optFirstString("operatorName"),
                    status = item.optFirstString("status"),
                ),
            )
        }
        return output
    }

    /**
     * Rows come from `parseRows`, so a bare array or any of several wrapped shapes is accepted.
     * Each row is flattened by `mergeInstallationRow` before `parseInstallation` reads it.
     */
    fun parsePendingInstallations(payload: String): List<MaintenanceInstallation> {
        val rows = parseRows(payload)
        val output = mutableListOf<MaintenanceInstallation>()
        for (index in 0 until rows.length()) {
            val row = rows.optJSONObject(index) ?: continue
            val merged = mergeInstallationRow(row)
            val mapped = parseInstallation(merged)
            // Keeps a row only if it has a positive id, a code or a name. A row whose merge
            // produced only unrelated keys is dropped.
            if (mapped.id > 0L || mapped.code.isNotBlank() || mapped.name.isNotBlank()) {
                output.add(mapped)
            }
        }
        return output
    }

    /**
     * Writes one key per payload field for a single submission. Draft values such as `reportDate`,
     * `phoneCheck` and `signIncident` go under the first key name that `parseDraftFields` looks up
     * for them.
     */
    fun submitPayloadToJson(payload: MaintenanceSubmitPayload): JSONObject {
        return JSONObject().apply {
            put("installationId", payload.installationId)
            put("source", payload.source)
            put("externalAccess", payload.externalAccess)
            put("reportDate", payload.reportDate)
            put("status", payload.status)
            put("nonBillableType", payload.nonBillableType)
            put("internalNumber", payload.internalNumber)
            put("vandalism", payload.vandalism)
            put("visibleOnWeb", payload.visibleOnWeb)
            put("reviewed", payload.reviewed)
            put("codth", payload.codth)
            put("finalization", payload.finalization)
            put("apparatusStopped", payload.apparatusStopped)
            put("travelStart", payload.travelStart)
            put("workStart", payload.workStart)
            put("workEnd", payload.workEnd)
            put("visitYear", payload.visitYear)
            put("visitMonth", payload.visitMonth)
            put("visitNumber", payload.visitNumber)
            put("startCount", payload.startCount)
            put("pitTime", payload.pitTime)
            put("cabinTime", payload.cabinTime)
            put("machineRoomTime", payload.machineRoomTime)
            put("controllerTime", payload.controllerTime)
            put("phoneCheck", payload.phoneCheck)
            put("phoneCheckReason", payload.phoneCheckReason)
            put("phoneCheckNote", payload.phoneCheckNote)
            put("observations", payload.observations)
            put("signIncident", payload.signIncident)
            put("signer", payload.signer)
            put("floor", payload.floor)
            put("signerEmail", payload.signerEmail)
            // List fields go through the private `toJson` extensions below, in list order. An
            // empty list is written as an empty array.
            put("checklistItems", toJsonArray(payload.checklistItems) { it.toJson() })
            put("materials", toJsonArray(payload.materials) { it.toJson() })
            put("photos", toJsonArray(payload.photos) { it.toJson() })
            put("reminders", toJsonArray(payload.reminders) { it.toJson() })
            put("hourlyPrice", payload.hourlyPrice)
        }
    }

    /**
     * A batch request is the single-submit body plus the target ids and the id of the installation
     * used as the template. `apply` adds these to the freshly built object.
     */
    fun batchPayloadToJson(payload: MaintenanceBatchPayload): JSONObject {
        return submitPayloadToJson(payload.payload).apply {
            put("installationIds", JSONArray(payload.installationIds))
            put("templateInstallationId", payload.templateInstallationId)
        }
    }

    /**
     * A null context is replaced by an empty object, so each part below takes its defaults.
     */
    private fun parseDraftContext(root: JSONObject?): MaintenanceDraftContext {
        val src = root ?: JSONObject()
        val ot = parseOtInfo(src.optJSONObject("ot"))
        // The template is parsed once and used twice. It fills blank technical fields in the
        // definitions, and it replaces the definitions entirely when they are empty.
        val template = parseChecklistDefinitions(src.optJSONArray("checklistTemplate"))
        val checklistDefinitions = mergeChecklistDefinitionBinsaFields(
            parseChecklistDefinitions(src.optJSONArray("checklistDefinitions")),
            template,
        )
        // `ot` becomes null when exercise, neg and number are all blank, so an empty or absent
        // `ot` object counts as no OT.
        return MaintenanceDraftContext(
            installation = parseInstallation(src.optJSONObject("installation")),
            apparatus = parseApparatusInfo(src.optJSONObject("apparatus")),
            operator = parseOperatorInfo(src.optJSONObject("operator")),
            ot = ot.takeIf { !(it.exercise.isBlank() && it.neg.isBlank() && it.number.isBlank()) },
            phoneCheckOptions = parsePhoneCheckOptions(src.optJSONArray("phoneCheckOptions")),
            checklistDefinitions = checklistDefinitions.ifEmpty { template },
            reminderOperators = parseReminderOperators(src.optJSONArray("reminderOperators")),
            articleOptions = parseArticleOptions(src.optJSONArray("articleOptions")),
            checklistTemplate = template,
        )
    }

    /**
     * Missing values get fixed defaults: status "E", codth "0001", phoneCheck "NR", finalization
     * true, and false for the other flags. Numeric fields read as 0.0 when absent or unparsable.
     */
    private fun parseDraftFields(src: JSONObject?): MaintenanceDraftFields {
        val root = src ?: JSONObject()
        return MaintenanceDraftFields(
            reportDate = root.optFirstString("reportDate"),
            status = root.optFirstString("status").ifBlank { "E" },
            nonBillableType = root.optFirstString("nonBillableType"),
            internalNumber = root.optFirstString("internalNumber"),
            codth = root.optFirstString("codth").ifBlank { "0001" },
            finalization = root.optBoolean("finalization", true),
            apparatusStopped = root.optBoolean("apparatusStopped", false),
            vandalism = root.optBoolean("vandalism", false),
            visibleOnWeb = root.optBoolean("visibleOnWeb", false),
            reviewed = root.optBoolean("reviewed", false),
            travelStart = root.optFirstString("travelStart"),
            workStart = root.optFirstString("workStart"),
            workEnd = root.optFirstString("workEnd"),
            workDuration = root.optFirstString("workDuration"),
            travelDuration = root.optFirstString("travelDuration"),
            hourlyPrice = root.optDoubleCompat("hourlyPrice"),
            totalAmount = root.optDoubleCompat("totalAmount"),
            visitYear = root.optFirstString("visitYear"),
            visitMonth = root.optFirstString("visitMonth"),
            visitNumber = root.optFirstString("visitNumber", "L_NUMREV", "lNumrev", "numrev"),
            startCount = root.optFirstString("startCount"),
            pitTime = root.optFirstString("pitTime"),
            cabinTime = root.optFirstString("cabinTime"),
            machineRoomTime = root.optFirstString("machineRoomTime"),
            controllerTime = root.optFirstString("controllerTime"),
            phoneCheck = root.optFirstString("phoneCheck", "L_OKTEL", "lOktel").ifBlank { "NR" },
            phoneCheckReason = root.optFirstString("phoneCheckReason", "L_OKTEL2", "lOktel2"),
            phoneCheckNote = root.optFirstString("phoneCheckNote"),
            observations = root.optFirstString("observations"),
            signIncident = root.optFirstString("signIncident", "L_PRO", "lPro"),
            signer = root.optFirstString("signer"),
            floor = root.optFirstString("floor"),
            signerEmail = root.optFirstString("signerEmail"),
            checklistItems = parseChecklistItems(root.optJSONArray("checklistItems")),
            materials = parseMaterials(root.optJSONArray("materials")),
            photos = parsePhotos(root.optJSONArray("photos")),
            reminders = parseReminders(root.optJSONArray("reminders")),
        )
    }

    /**
     * A null source gives an installation with empty strings, id 0, false flags and null
     * coordinates. Every field accepts several alias keys, and the first non-blank one wins.
     */
    private fun parseInstallation(src: JSONObject?): MaintenanceInstallation {
        val root = src ?: JSONObject()
        // An empty `activeMaintenanceTransfer` object is treated as no transfer, so the fallbacks
        // below stay blank.
        val maintenanceActiveTransfer = root.optJSONObject("activeMaintenanceTransfer")?.takeIf { it.keys().hasNext() }?.let { transfer ->
            MaintenanceActiveTransfer(
                id = transfer.optLong("id", 0L),
                sourceApparatusId = transfer.optFirstString("sourceApparatusId", "source_apparatus_id", "apparatusId"),
                startsOn = transfer.optFirstString("startsOn", "startOn", "starts_on"),
                endsOn = transfer.optFirstString("endsOn", "endOn", "ends_on"),
                operatorId = transfer.optLong("operatorId", transfer.optLong("operator_id", 0L)),
                operatorCode = transfer.optFirstString("operatorCode", "operator_code", "code"),
                operatorName = transfer.optFirstString("operatorName", "operator_name", "name"),
                isCurrentUserTarget = transfer.optBooleanCompat("isCurrentUserTarget", "currentUserTarget", "is_current_user_target"),
            )
        }
        // The id comes from `id`, then `installationId`. The code prefers the apparatus-number
        // aliases over `code`. The assigned technician code and name, and the assignment end date,
        // fall back to the active transfer's operator code, name and `endsOn` when every alias is
        // blank.
        return MaintenanceInstallation(
            id = root.optLong("id", root.optLong("installationId", 0L)),
            code = root.optFirstString("apparatusNumber", "numeroAppareil", "numAppareil", "appareilNumero", "appareilNo", "deviceNumber", "installationNumber")
                .ifBlank { root.optFirstString("code", "installationCode") },
            name = root.optFirstString("name", "installationName"),
            sector = root.optFirstString("sector", "installationSector"),
            address = root.optFirstString("address"),
            postalCode = root.optFirstString("postalCode", "postal_code", "zipCode", "cp"),
            city = root.optFirstString("city"),
            accessInfo = root.optFirstString("accessInfo"),
            observationPda = root.optFirstString("observationPda", "observationPDA", "observation_pda"),
            accesBatiment = root.optFirstString("accesBatiment", "accessBatiment", "acces_batiment"),
            digicode = root.optFirstString("digicode", "digiCode"),
            personalNote = root.optFirstString("personalNote"),
            note = root.optFirstString("note", "personalNote"),
            lastMaintenanceLabel = root.optFirstString("lastMaintenanceLabel"),
            lastMaintenanceDate = root.optFirstString("lastMaintenanceDate"),
            theoreticalDateLabel = root.optFirstString("theoreticalDateLabel", "nextMaintenanceTheoreticalLabel", "nextTheoreticalMaintenanceLabel"),
            theoreticalDate = root.optFirstString("theoreticalDate", "nextMaintenanceTheoreticalDate", "nextTheoreticalMaintenanceDate"),
            maintenanceDoneThisYear = root.optFirstString("maintenanceDoneThisYear"),
            maintenanceVisitsTarget = root.optFirstString("maintenanceVisitsTarget", "maintenanceTarget", "maintenanceVisitsPlanned"),
            maintenanceVisitsDueTarget = root.optFirstString("maintenanceVisitsDueTarget", "maintenanceDueVisitsTarget", "dueVisitsTarget"),
            maintenanceVisitsContractTarget = root.optFirstString("maintenanceVisitsContractTarget", "maintenanceVisitsAnnualTarget", "maintenanceAnnualVisitsTarget", "contractVisitsTarget", "visitsTarget"),
            maintenanceVisitsTargetAdjusted = root.optBooleanOrNull("maintenanceVisitsTargetAdjusted", "maintenanceVisitsTargetProrated", "maintenanceVisitsProrated") ?: false,
            nextMaintenanceIndex = root.optFirstString("nextMaintenanceIndex", "nextMaintenanceVisitIndex", "nextVisitIndex"),
            maintenanceSyncDateLabel = root.optFirstString("maintenanceSyncDateLabel"),
            maintenanceSyncDate = root.optFirstString("maintenanceSyncDate"),
            maintenanceContractActive = root.optBooleanOrNull("maintenanceContractActive", "maintenance_contract_active", "contractMaintenanceActive"),
            maintenanceContractStatus = root.optFirstString("maintenanceContractStatus", "maintenanceContractStatusLabel", "contractStatus", "statusLabel"),
            maintenanceContractType = root.optFirstString("maintenanceContractType", "contractType", "contract_type"),
            maintenanceContractStartDate = root.optFirstString("maintenanceContractStartDate", "maintenance_contract_start_date", "contractStartDate"),
            maintenanceContractStartDateLabel = root.optFirstString("maintenanceContractStartDateLabel", "maintenance_contract_start_date_label", "contractStartDateLabel"),
            maintenanceStartMode = root.optFirstString("maintenanceStartMode", "maintenance_start_mode", "installationStartMode"),
            maintenanceStartModeLabel = root.optFirstString("maintenanceStartModeLabel", "maintenance_start_mode_label", "installationStartModeLabel"),
            technicalTypeCode = root.optFirstString("technicalTypeCode", "typeTechnique"),
            technicalSafetyTypeCode = root.optFirstString("technicalSafetyTypeCode", "typeSecurite", "technicalSecurityTypeCode"),
            technicalNumRae = root.optFirstString("technicalNumRae", "numRae", "noRae", "numeroRae"),
            nextMaintenanceDate = root.optFirstString("nextMaintenanceDate"),
            maintenanceDate = root.optFirstString("maintenanceDate"),
            assignedTechnicianCode = root.optFirstString(
                "assignedTechnicianCode",
                "assignedOperatorCode",
                "maintenanceAssignedTechnicianCode",
                "maintenanceAssignedOperatorCode",
                "maintenanceTechnicianCode",
                "maintenanceOperatorCode",
                "technicianCode",
                "operatorCode",
                "transferOperatorCode",
                "transferredToOperatorCode",
            ).ifBlank { maintenanceActiveTransfer?.operatorCode.orEmpty() },
            assignedTechnicianName = root.optFirstString(
                "assignedTechnicianName",
                "assignedTechnician",
                "assignedOperatorName",
                "maintenanceAssignedTechnicianName",
                "maintenanceAssignedOperatorName",
                "maintenanceTechnicianName",
                "maintenanceTechnician",
                "maintenanceOperatorName",
                "technicianName",
                "operatorName",
                "transferOperatorName",
                "transferredToName",
                "transferredTo",
            ).ifBlank { maintenanceActiveTransfer?.operatorName.orEmpty() },
            maintenanceAssignmentLabel = root.optFirstString("maintenanceAssignmentLabel", "assignmentLabel", "transferLabel", "maintenanceTransferLabel", "assignedToLabel"),
            maintenanceAssignmentUntil = root.optFirstString("maintenanceAssignmentUntil", "maintenanceTransferredUntil", "transferUntil", "transferredUntil", "assignmentUntil", "validUntil")
                .ifBlank { maintenanceActiveTransfer?.endsOn.orEmpty() },
            activeMaintenanceTransfer = maintenanceActiveTransfer,
            latitude = root.optDoubleOrNull("latitude"),
            longitude = root.optDoubleOrNull("longitude"),
            hasGeolocation = root.optBooleanOrNull("hasGeolocation", "has_geolocation") ?: false,
            mapsUrl = root.optFirstString("mapsUrl", "maps_url"),
            mapsSource = root.optFirstString("mapsSource", "maps_source"),
            geolocationSource = root.optFirstString("geolocationSource", "geolocation_source"),
            geolocationSyncedAt = root.optFirstString("geolocationSyncedAt", "geolocation_synced_at"),
        )
    }

    /**
     * A null source gives empty strings. `is24Hours` is false when absent or holding an
     * unrecognised string.
     */
    private fun parseApparatusInfo(src: JSONObject?): MaintenanceApparatusInfo {
        val root = src ?: JSONObject()
        return MaintenanceApparatusInfo(
            code = root.optFirstString("code"),
            reference = root.optFirstString("reference", "label"),
            numRae = root.optFirstString("numRae", "rae"),
            address = root.optFirstString("address"),
            address2 = root.optFirstString("address2"),
            postalCode = root.optFirstString("postalCode", "postal_code"),
            city = root.optFirstString("city"),
            contractType = root.optFirstString("contractType"),
            contractCode = root.optFirstString("contractCode"),
            contractNumber = root.optFirstString("contractNumber"),
            clientCode = root.optFirstString("clientCode"),
            zoneCode = root.optFirstString("zoneCode"),
            zoneName = root.optFirstString("zoneName"),
            typeCode = root.optFirstString("typeCode"),
            safetyTypeCode = root.optFirstString("safetyTypeCode"),
            status = root.optFirstString("status", "statusLabel"),
            is24Hours = root.optBooleanOrNull("is24Hours", "is_24_hours") ?: false,
        )
    }

    /**
     * `code` may come from a numeric `id`, which `optFirstString` turns into its string form.
     */
    private fun parseOperatorInfo(src: JSONObject?): MaintenanceOperatorInfo {
        val root = src ?: JSONObject()
        return MaintenanceOperatorInfo(
            code = root.optFirstString("code", "id"),
            name = root.optFirstString("name", "label"),
            source = root.optFirstString("source"),
        )
    }

    /**
     * Missing fields are empty strings. `parseDraftContext` relies on that to spot an empty OT.
     */
    private fun parseOtInfo(src: JSONObject?): MaintenanceOtInfo {
        val root = src ?: JSONObject()
        return MaintenanceOtInfo(
            exercise = root.optFirstString("exercise"),
            neg = root.optFirstString("neg"),
            number = root.optFirstString("number", "no"),
        )
    }

    /**
     * Only entries with both a non-blank id and a non-blank description are kept. A numeric id is
     * stored as its string form.
     */
    private fun parseChecklistDefinitions(array: JSONArray?): List<MaintenanceChecklistDefinition> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceChecklistDefinition>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optFirstString("id", "Id")
            val description = item.optFirstString("description", "label")
            if (id.isBlank() || description.isBlank()) continue
            // This is an empty list when the item has no month flags at all.
            val monthFlags = parseChecklistVisitFlags(item)
            output.add(
                MaintenanceChecklistDefinition(
                    id = id,
                    description = description,
                    lineNumber = item.optInt("lineNumber", 0),
                    monthFlags = monthFlags,
                    accessReviewCode = item.optFirstString("accessReviewCode", "L_CODACCREV", "lCodaccrev"),
                    binsaChecklistNumber = item.optFirstString("binsaChecklistNumber"),
                    binsaChecklistNumberLabel = item.optFirstString("binsaChecklistNumberLabel"),
                ),
            )
        }
        return output
    }

    /**
     * A non-empty `monthFlags` array wins outright, even if every value in it is false.
     */
    private fun parseChecklistVisitFlags(item: JSONObject): List<Boolean> {
        val fromJsonArray = item.optJSONArray("monthFlags")?.let { array -> parseBooleanArray(array) }.orEmpty()
        if (fromJsonArray.isNotEmpty()) return fromJsonArray
        // Fall back to one flag column per month (01..12); all-false means no flags.
        val fromLegacyMonths = (1..12).map { index ->
            val month = index.toString().padStart(2, '0')
            // For month 3 this tries `L_M03`, `lM03`, `LM03` and `m03`, and the first present key
            // decides. Values like "X", "oui" or 1 count as true. So an item with only L_M03 = "X"
            // gives twelve flags with index 2 true.
            item.optBooleanCompat(
                "L_M$month",
                "lM$month",
                "LM$month",
                "m$month",
            )
        }
        return if (fromLegacyMonths.any { it }) fromLegacyMonths else emptyList()
    }

    /**
     * Keeps the array length. Nulls and unrecognised values become false instead of being skipped.
     */
    private fun parseBooleanArray(flags: JSONArray): List<Boolean> {
        val output = mutableListOf<Boolean>()
        for (index in 0 until flags.length()) {
            output.add(flags.opt(index).toBooleanCompat())
        }
        return output
    }

    /**
     * Entries without a description are skipped. Source defaults to "local" and lineNumber to 0.
     */
    private fun parseChecklistItems(array: JSONArray?): List<MaintenanceChecklistItem> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceChecklistItem>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val description = item.optFirstString("description", "label")
            if (description.isBlank()) continue
            // A missing id is made from the raw array position. The third entry becomes "check-3"
            // even when an earlier entry was skipped, so generated ids can have gaps.
            output.add(
                MaintenanceChecklistItem(
                    id = item.optFirstString("id").ifBlank { "check-${index + 1}" },
                    description = description,
                    checked = item.optBoolean("checked", false),
                    note = item.optFirstString("note"),
                    source = item.optFirstString("source").ifBlank { "local" },
                    lineNumber = item.optInt("lineNumber", 0),
                    accessReviewCode = item.optFirstString("accessReviewCode", "L_CODACCREV", "lCodaccrev"),
                    binsaChecklistNumber = item.optFirstString("binsaChecklistNumber"),
                    binsaChecklistNumberLabel = item.optFirstString("binsaChecklistNumberLabel"),
                ),
            )
        }
        return output
    }

    /**
     * Fills blank access-review and checklist-number fields in `primary` from a matching
     * `fallback` definition. If either list is empty, `primary` is returned as is.
     */
    private fun mergeChecklistDefinitionBinsaFields(
        primary: List<MaintenanceChecklistDefinition>,
        fallback: List<MaintenanceChecklistDefinition>,
    ): List<MaintenanceChecklistDefinition> {
        if (primary.isEmpty() || fallback.isEmpty()) return primary
        val byId = fallback.associateBy { it.id }
        val byLineKey = fallback.associateBy { definition ->
            definition.lineNumber.toString() + "|" + definition.description.trim().lowercase()
        }
        // A match by id is tried first and the line key second. Definitions without any match pass
        // through unchanged.
        return primary.map { definition ->
            val technical = byId[definition.id] ?: byLineKey[
                definition.lineNumber.toString() + "|" + definition.description.trim().lowercase(),
            ]
            if (technical == null) {
                definition
            } else {
                // Only blank fields are filled, so values already on the primary definition are
                // never replaced.
                definition.copy(
                    accessReviewCode = definition.accessReviewCode.ifBlank { technical.accessReviewCode },
                    binsaChecklistNumber = definition.binsaChecklistNumber.ifBlank { technical.binsaChecklistNumber },
                    binsaChecklistNumberLabel = definition.binsaChecklistNumberLabel.ifBlank { technical.binsaChecklistNumberLabel },
                )
            }
        }
    }

    /**
     * An entry needs an articleId or a label. The label falls back to the articleId and the kind
     * to "article".
     */
    private fun parseMaterials(array: JSONArray?): List<MaintenanceMaterialLine> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceMaterialLine>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val articleId = item.optFirstString("articleId")
            val label = item.optFirstString("label")
            if (articleId.isBlank() && label.isBlank()) continue
            // Zero, negative, missing or unparsable quantities become 1.0, while "2,5" reads as
            // 2.5. The generated id uses the raw array position.
            output.add(
                MaintenanceMaterialLine(
                    id = item.optFirstString("id").ifBlank { "material-${index + 1}" },
                    kind = item.optFirstString("kind").ifBlank { "article" },
                    type = item.optFirstString("type", "articleType", "category"),
                    articleId = articleId,
                    label = label.ifBlank { articleId },
                    quantity = item.optDoubleCompat("quantity").takeIf { it > 0.0 } ?: 1.0,
                    note = item.optFirstString("note"),
                ),
            )
        }
        return output
    }

    /**
     * Entries without `dataUrl` are dropped. The id and filename fall back to the raw position, so
     * the second entry becomes "photo-2" and "photo-2.jpg".
     */
    private fun parsePhotos(array: JSONArray?): List<MaintenancePhotoItem> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenancePhotoItem>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val dataUrl = item.optFirstString("dataUrl")
            if (dataUrl.isBlank()) continue
            output.add(
                MaintenancePhotoItem(
                    id = item.optFirstString("id").ifBlank { "photo-${index + 1}" },
                    filename = item.optFirstString("filename").ifBlank { "photo-${index + 1}.jpg" },
                    mime = item.optFirstString("mime"),
                    capturedAt = item.optFirstString("capturedAt"),
                    dataUrl = dataUrl,
                ),
            )
        }
        return output
    }

    /**
     * An entry needs an assignee code or name. Type defaults to "Mission" and a missing id becomes
     * "reminder-N" from the raw position.
     */
    private fun parseReminders(array: JSONArray?): List<MaintenanceReminderItem> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceReminderItem>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val assigneeCode = item.optFirstString("assigneeCode")
            val assigneeName = item.optFirstString("assigneeName")
            if (assigneeCode.isBlank() && assigneeName.isBlank()) continue
            output.add(
                MaintenanceReminderItem(
                    id = item.optFirstString("id").ifBlank { "reminder-${index + 1}" },
                    assigneeCode = assigneeCode,
                    assigneeName = assigneeName,
                    type = item.optFirstString("type").ifBlank { "Mission" },
                    note = item.optFirstString("note"),
                ),
            )
        }
        return output
    }

    /**
     * Options need an id from `id` or `value`, and the name falls back to that id.
     */
    private fun parsePhoneCheckOptions(array: JSONArray?): List<MaintenancePhoneCheckOption> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenancePhoneCheckOption>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optFirstString("id", "value")
            if (id.isBlank()) continue
            output.add(
                MaintenancePhoneCheckOption(
                    id = id,
                    name = item.optFirstString("name", "label").ifBlank { id },
                ),
            )
        }
        return output
    }

    /**
     * An entry is kept when either the id or the name is present, so one of them may be empty.
     */
    private fun parseReminderOperators(array: JSONArray?): List<MaintenanceReminderOperator> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceReminderOperator>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optFirstString("id", "code")
            val name = item.optFirstString("name", "label")
            if (id.isBlank() && name.isBlank()) continue
            output.add(
                MaintenanceReminderOperator(
                    id = id,
                    name = name,
                ),
            )
        }
        return output
    }

    /**
     * The label falls back to `name`, but the name itself is read only from `name`. An entry is
     * dropped only when both id and label are blank.
     */
    private fun parseArticleOptions(array: JSONArray?): List<MaintenanceArticleOption> {
        if (array == null) return emptyList()
        val output = mutableListOf<MaintenanceArticleOption>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = item.optFirstString("id", "value")
            val name = item.optFirstString("name")
            val label = item.optFirstString("label", "name")
            if (id.isBlank() && label.isBlank()) continue
            output.add(
                MaintenanceArticleOption(
                    id = id,
                    label = label,
                    name = name,
                ),
            )
        }
        return output
    }

    /**
     * Reads the report number from the first non-blank alias. A null or empty object gives an
     * empty number.
     */
    private fun parseSubmittedReport(src: JSONObject?): MaintenanceSubmittedReport {
        val root = src ?: JSONObject()
        return MaintenanceSubmittedReport(
            reportNumber = root.optFirstString("reportNumber", "reportNumero", "numero", "binsaReportNumber", "number"),
        )
    }

    /**
     * Adds a flat report-number alias under `reportNumber` when the nested report lacks that key,
     * so `parseSubmittedReport` finds it. A value already in the nested report is kept.
     */
    private fun submittedReportObject(item: JSONObject): JSONObject {
        val report = item.optJSONObject("report") ?: JSONObject()
        val reportNumber = item.optFirstString("reportNumber", "reportNumero", "numero", "binsaReportNumber", "number")
        if (reportNumber.isNotBlank() && !report.has("reportNumber")) {
            report.put("reportNumber", reportNumber)
        }
        return report
    }

    /**
     * A nested `installation` gets the full parse. Otherwise only id, code and name are taken from
     * flat keys, with apparatus-number aliases ahead of `code`. It returns null when none of the
     * three is present.
     */
    private fun parseProgressInstallation(item: JSONObject): MaintenanceInstallation? {
        item.optJSONObject("installation")?.let { return parseInstallation(it) }
        val installationId = item.optLong("installationId", 0L)
        val code = item.optFirstString("apparatusNumber", "numeroAppareil", "numAppareil", "appareilNumero", "appareilNo", "deviceNumber", "installationNumber")
            .ifBlank { item.optFirstString("code", "installationCode") }
        val name = item.optFirstString("name", "installationName")
        if (installationId <= 0L && code.isBlank() && name.isBlank()) return null
        return MaintenanceInstallation(
            id = installationId,
            code = code,
            name = name,
        )
    }

    /**
     * Works out success for a progress line. Explicit `success` or `ok` flags come first, then the
     * status text, then whether a result line has an installation and no error.
     */
    private fun parseProgressSuccess(
        type: String,
        item: JSONObject,
        installation: MaintenanceInstallation?,
    ): Boolean? {
        if (item.has("success")) return item.optBoolean("success")
        if (item.has("ok")) return item.optBoolean("ok")

        val status = item.optFirstString("status", "result").lowercase()
        // The status is lowercased, so "OK" and "Synced" match these sets.
        if (status in setOf("ok", "success", "synced", "synchronisee", "synchronise")) return true
        if (status in setOf("error", "failed", "failure", "ko", "erreur")) return false

        val errorMessage = item.optFirstString("error")
        // For types other than "result" the answer is null, which means success is unknown.
        return when {
            type == "result" && installation != null && errorMessage.isBlank() -> true
            type == "result" -> false
            else -> null
        }
    }

    /**
     * Only these six fields are written.
     */
    private fun MaintenanceChecklistItem.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("description", description)
            put("checked", checked)
            put("note", note)
            put("source", source)
            put("lineNumber", lineNumber)
        }
    }

    /**
     * Derives both `kind` and `type` so neither is empty. For example, kind "" with type "labour"
     * sends kind "labour" and type "labour". Both blank sends "article" for both.
     */
    private fun MaintenanceMaterialLine.toJson(): JSONObject {
        val resolvedKind = kind.ifBlank { type }.ifBlank { "article" }
        val resolvedType = type.ifBlank { resolvedKind }
        return JSONObject().apply {
            put("id", id)
            put("kind", resolvedKind)
            put("type", resolvedType)
            put("articleId", articleId)
            // The same article id is written under three key names.
            put("articleNumber", articleId)
            put("codeArticle", articleId)
            put("label", label)
            put("quantity", quantity)
            put("note", note)
        }
    }

    /**
     * Writes every photo field, including the full `dataUrl` text.
     */
    private fun MaintenancePhotoItem.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("filename", filename)
            put("mime", mime)
            put("capturedAt", capturedAt)
            put("dataUrl", dataUrl)
        }
    }

    /**
     * Writes all five reminder fields as they are.
     */
    private fun MaintenanceReminderItem.toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("assigneeCode", assigneeCode)
            put("assigneeName", assigneeName)
            put("type", type)
            put("note", note)
        }
    }

    /**
     * Keeps list order, and an empty list gives an empty array.
     */
    private fun <T> toJsonArray(items: List<T>, block: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        items.forEach { item ->
            array.put(block(item))
        }
        return array
    }

    /**
     * A blank payload is parsed as "{}". Malformed JSON or a top-level array gives an empty
     * object, so callers only ever see defaults.
     */
    private fun parseRoot(payload: String): JSONObject {
        return runCatching { JSONObject(payload.ifBlank { "{}" }) }.getOrDefault(JSONObject())
    }

    /**
     * Finds the array of installation rows in several shapes and gives an empty array when none is
     * found.
     */
    private fun parseRows(payload: String): JSONArray {
        val trimmed = payload.trim()
        // A top-level array is used directly. If it fails to parse, the result is an empty array
        // and the object lookup below is not tried.
        if (trimmed.startsWith("[")) {
            return runCatching { JSONArray(trimmed) }.getOrDefault(JSONArray())
        }
        val root = parseRoot(trimmed)
        val data = root.optJSONObject("data") ?: root
        // Inside the unwrapped object it tries `rows`, `items`, `installations` and `data`, in
        // that order.
        return data.optJSONArray("rows")
            ?: data.optJSONArray("items")
            ?: data.optJSONArray("installations")
            ?: data.optJSONArray("data")
            ?: if (root.has("rows")) root.optJSONArray("rows") else JSONArray()
    }

    /**
     * Flattens one row into a single object for `parseInstallation`. Each later source only adds
     * keys not yet present, so the nested `installation` outranks `apparatus`, then operator or
     * technician, then the row's own flat keys.
     */
    private fun mergeInstallationRow(row: JSONObject): JSONObject {
        // Copying through `toString` keeps later writes from reaching the row's own nested
        // installation object.
        val merged = row.optJSONObject("installation")?.let { installation ->
            JSONObject(installation.toString())
        } ?: JSONObject()
        row.optJSONObject("apparatus")?.let { apparatus ->
            merged.copyFieldsIfMissing(apparatus)
        }
        // `operator` is merged before `technician`, so an operator's code and name take precedence
        // once written.
        row.optJSONObject("operator")?.let { operator ->
            if (!merged.has("assignedTechnicianCode")) {
                merged.put("assignedTechnicianCode", operator.optFirstString("code", "operatorCode", "id"))
            }
            if (!merged.has("assignedTechnicianName")) {
                merged.put("assignedTechnicianName", operator.optFirstString("name", "operatorName", "label"))
            }
        }
        row.optJSONObject("technician")?.let { operator ->
            if (!merged.has("assignedTechnicianCode")) {
                merged.put("assignedTechnicianCode", operator.optFirstString("code", "technicianCode", "id"))
            }
            if (!merged.has("assignedTechnicianName")) {
                merged.put("assignedTechnicianName", operator.optFirstString("name", "technicianName", "label"))
            }
        }
        // The row's flat keys come last and only fill gaps. For example, a flat `name` is used
        // only when the nested installation had none.
        merged.copyFieldsIfMissing(row)
        return merged
    }

    /**
     * Copies each key the receiver lacks. Keys whose value is JSON null are not copied.
     */
    private fun JSONObject.copyFieldsIfMissing(source: JSONObject) {
        // Nested containers are skipped because `mergeInstallationRow` handles them itself.
        // `source` is skipped as well.
        val skipKeys = setOf("installation", "apparatus", "operator", "technician", "source")
        val iterator = source.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            if (key in skipKeys || has(key) || source.isNull(key)) continue
            put(key, source.opt(key))
        }
    }

    /**
     * An array gives its entries as trimmed strings, with numbers in their string form and blank
     * entries dropped. A single string gives a one-element list, or an empty list if blank. Any
     * other type gives an empty list.
     */
    private fun parseStringList(raw: Any?): List<String> {
        return when (raw) {
            is JSONArray -> {
                val list = mutableListOf<String>()
                for (index in 0 until raw.length()) {
                    val value = raw.opt(index)?.toString().orEmpty().trim()
                    if (value.isNotBlank()) list.add(value)
                }
                list
            }
            is String -> listOf(raw.trim()).filter { it.isNotBlank() }
            else -> emptyList()
        }
    }
}

/**
 * Returns the first usable value among the keys, trimmed. Keys that are absent, JSON null or blank
 * strings are skipped. Returns "" when no key qualifies.
 */
private fun JSONObject.optFirstString(vararg keys: String): String {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val value = opt(key) ?: continue
        // A non-string value returns at once through `toString`. So {"id":42,"code":"A"} asked for
        // "id" then "code" gives "42".
        if (value !is String) return value.toString().trim()
        if (value.isNotBlank()) return value.trim()
    }
    return ""
}

/**
 * Returns true, false or null from the first key that is present and not JSON null. Numbers count
 * as true when their integer part is non-zero.
 */
private fun JSONObject.optBooleanOrNull(vararg keys: String): Boolean? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        // The first present key decides even when its value is not recognised. A value like
        // "maybe" returns null without trying the remaining keys.
        return when (val value = opt(key)) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.trim().lowercase()) {
                "1", "true", "yes", "y", "oui" -> true
                "0", "false", "no", "n", "non" -> false
                else -> null
            }
            else -> null
        }
    }
    return null
}

/**
 * Same first-present-key rule as `optBooleanOrNull`, but every unrecognised value, and the case
 * where no key is present, gives false.
 */
private fun JSONObject.optBooleanCompat(vararg keys: String): Boolean {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        return opt(key).toBooleanCompat()
    }
    return false
}

/**
 * Numbers are true only when their integer part equals 1, so 2 gives false here while
 * `optBooleanOrNull` gives true. The string "x" also counts as true.
 */
private fun Any?.toBooleanCompat(): Boolean {
    return when (this) {
        is Boolean -> this
        is Number -> this.toInt() == 1
        is String -> this.trim().lowercase() in setOf("1", "true", "yes", "y", "oui", "x")
        else -> false
    }
}

/**
 * Accepts numbers, and strings with either decimal separator: "12,5" gives 12.5. An unparsable
 * string moves on to the next key, and the result is 0.0 when nothing parses.
 */
private fun JSONObject.optDoubleCompat(vararg keys: String): Double {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val value = opt(key)
        if (value is Number) return value.toDouble()
        if (value is String) {
            value.replace(',', '.').trim().toDoubleOrNull()?.let { return it }
        }
    }
    return 0.0
}

/**
 * Uses the same parsing as `optDoubleCompat` but returns null instead of 0.0, which keeps a
 * missing coordinate apart from a real zero.
 */
private fun JSONObject.optDoubleOrNull(vararg keys: String): Double? {
    for (key in keys) {
        if (!has(key) || isNull(key)) continue
        val value = opt(key)
        if (value is Number) return value.toDouble()
        if (value is String) {
            value.replace(',', '.').trim().toDoubleOrNull()?.let { return it }
        }
    }
    return null
}
