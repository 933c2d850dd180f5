/*
 * Turns a loaded maintenance draft into editable report fields, keeps them consistent while the
 * technician edits, checks them and builds the submit payload from them. initializeDraftFields
 * resolves the visit number and report date, normalizes the dropdown codes, builds the checklist
 * only when the draft has none, stamps start times on editable reports and finishes with
 * applyDerivedValues for durations and amount. During editing, shouldRefreshChecklist decides when
 * syncChecklistWithVisitNumber rebuilds the checklist, and the material helpers merge, filter and
 * match article options. validateBeforeSubmit returns the first error message or null, and
 * buildSubmitPayload runs normalization and derived values again so the sent totals match the sent
 * times. The object holds no mutable state; every function returns new copies.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.data.repository.StockPayloadParser
import com.solbevan.mobile.domain.model.MaintenanceArticleOption
import com.solbevan.mobile.domain.model.MaintenanceChecklistDefinition
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem
import com.solbevan.mobile.domain.model.MaintenanceDraftFields
import com.solbevan.mobile.domain.model.MaintenanceDraftPayload
import com.solbevan.mobile.domain.model.MaintenanceInstallation
import com.solbevan.mobile.domain.model.MaintenanceMaterialArticleOption
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhoneCheckOption
import com.solbevan.mobile.domain.model.MaintenanceReminderItem
import com.solbevan.mobile.domain.model.MaintenanceSubmitPayload
import com.solbevan.mobile.domain.model.StockItem
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

/**
 * Pure-logic helpers for the maintenance report screen:
 * computations, validation, normalization, and checklist sync.
 */
object TechnicianMaintenanceReportLogic {

    /**
     * Used both to cut typed input in normalizeStartCountInput and to reject longer values in
     * validateStartCount; seven digits allow at most 9,999,999, the same figure as
     * START_COUNT_MAX_VALUE.
     */
    private const val START_COUNT_MAX_DIGITS = 7
    private const val START_COUNT_MAX_VALUE = 9_999_999L
    /**
     * Only used to stamp the current time on travel and work start; reading times goes through
     * parseTimeValue, which accepts more forms than this pattern.
     */
    private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE

    /**
     * The codes a phone check must reduce to; normalizePhoneCheckValue maps the French words to
     * them, and anything else passes through and is then rejected by validateBeforeSubmit.
     */
    private val allowedPhoneCheckValues = setOf("NR", "S", "N", "NP")
    /**
     * Sign incident codes; normalizeSignIncidentValue maps the French labels to "0" to "5", and a
     * blank value takes a caller-chosen default.
     */
    private val allowedSignIncidentValues = setOf("0", "1", "2", "3", "4", "5")
    /**
     * Strips a leading "n°" or "nº" with optional spaces, case-insensitive, so "N° 012" becomes
     * "012" before formatBinsaChecklistNumber reformats it.
     */
    private val binsaChecklistNumberPrefixRegex = Regex("^n\\s*[°º]\\s*", RegexOption.IGNORE_CASE)

    // ─── Draft initialization ────────────────────────────────────────────

    fun initializeDraftFields(
        payload: MaintenanceDraftPayload,
        readOnly: Boolean,
        now: LocalTime = LocalTime.now(),
        today: LocalDate = LocalDate.now()
    ): MaintenanceDraftFields {
        // Takes the first usable source: the draft value when it parses to 1..12 (so "3.0" is
        // accepted), else the number computed from the installation, else the raw trimmed draft
        // value even if invalid. Example: draft "" with nextMaintenanceIndex "4" gives "4"; draft
        // "15" with no installation data stays "15".
        val resolvedVisitNumber = payload.draft.visitNumber.trim()
            .takeIf { parseVisitIndex(it) != null }
            ?: calculateNextVisitNumber(payload.context.installation).takeIf {
                it.isNotBlank()
            }
            ?: payload.draft.visitNumber.trim()
        // A blank date becomes today in ISO form (yyyy-MM-dd); a stored date is kept untouched.
        val resolvedReportDate = payload.draft.reportDate.ifBlank { today.format(dateFormatter) }
        var fields = payload.draft.copy(
            reportDate = resolvedReportDate,
            visitNumber = resolvedVisitNumber
        )
        // readOnly matters here: a blank sign incident becomes "0" on read-only reports and "1" on
        // editable ones.
        fields = normalizeReportDropdownDefaults(fields, readOnly, payload.context.phoneCheckOptions)
        // A checklist already stored in the draft is kept as is; only an empty one is generated
        // from the definitions for the resolved visit number.
        fields = if (fields.checklistItems.isNotEmpty()) fields else syncChecklistWithVisitNumber(
            fields,
            payload.context.checklistDefinitions
        )
        // On editable reports both start times are overwritten with the current time, even when
        // the draft held other values; read-only reports keep the stored times.
        if (!readOnly) {
            fields = fields.copy(
                travelStart = now.format(timeFormatter),
                workStart = now.format(timeFormatter)
            )
        }
        // Runs last so durations and amount reflect the start times just set; the draft's own
        // hourly price serves as fallback when the fields hold none above zero.
        return applyDerivedValues(fields, payload.draft.hourlyPrice)
    }

    // ─── Checklist ───────────────────────────────────────────────────────

    fun syncChecklistWithVisitNumber(
        fields: MaintenanceDraftFields,
        definitions: List<MaintenanceChecklistDefinition>
    ): MaintenanceDraftFields {
        // Rebuilds from the definitions while keeping saved checks and notes; visitMonth is the
        // fallback when visitNumber does not parse to 1..12.
        return fields.copy(
            checklistItems = buildChecklistItems(
                definitions = definitions,
                existingItems = fields.checklistItems,
                visitNumber = fields.visitNumber,
                visitMonthFallback = fields.visitMonth
            )
        )
    }

    /**
     * Returns the definitions active for the visit, each carrying any saved state, followed by
     * saved items that no definition produced but that hold a check or a note.
     */
    fun buildChecklistItems(
        definitions: List<MaintenanceChecklistDefinition>,
        existingItems: List<MaintenanceChecklistItem>,
        visitNumber: String,
        visitMonthFallback: String = ""
    ): List<MaintenanceChecklistItem> {
        // Zero-based index: "1" gives 0 and "12" gives 11; anything outside 1..12 in both fields
        // gives null, which keeps every definition.
        val visitIndex = parseVisitIndex(visitNumber) ?: parseVisitIndex(visitMonthFallback)
        // Saved state is found by id first, then by line number plus description, so an item still
        // matches when its definition id changes. associateBy keeps the last item when keys
        // repeat.
        val existingById = existingItems.associateBy { it.id }
        val existingByTechnicalLine = existingItems.associateBy(::technicalLineKey)
        // monthFlags is read at the zero-based visit index; a flag list too short for the index
        // yields null and excludes the definition. Example: flags true only at 0 and visit "2"
        // gives index 1, so it is dropped unless no flag is set at all.
        val generated = definitions
            .filter { definition ->
                val flags = definition.monthFlags
                // Definitions without any active month, or an unknown visit index, apply to every visit
                flags.none { it } || when (visitIndex) {
                    null -> true
                    else -> flags.getOrNull(visitIndex) == true
                }
            }
            .sortedWith(
                compareBy<MaintenanceChecklistDefinition> { it.lineNumber }
                    .thenBy { it.description.lowercase() }
            )
            .map { definition ->
                val savedItem = existingById[definition.id]
                    ?: existingByTechnicalLine[technicalLineKey(definition)]
                // Id, description and line number come from the definition; check and note come
                // from the saved item; the three code fields prefer the definition and fall back
                // to the saved value when the definition's is blank.
                MaintenanceChecklistItem(
                    id = definition.id,
                    description = definition.description,
                    checked = savedItem?.checked ?: false,
                    note = savedItem?.note.orEmpty(),
                    source = savedItem?.source.orEmpty().ifBlank { "definition" },
                    lineNumber = definition.lineNumber,
                    accessReviewCode = definition.accessReviewCode.ifBlank {
                        savedItem?.accessReviewCode.orEmpty()
                    },
                    binsaChecklistNumber = definition.binsaChecklistNumber.ifBlank {
                        savedItem?.binsaChecklistNumber.orEmpty()
                    },
                    binsaChecklistNumberLabel = definition.binsaChecklistNumberLabel.ifBlank {
                        savedItem?.binsaChecklistNumberLabel.orEmpty()
                    }
                )
            }
        // Extras are matched by id only, so a saved item picked up above through its line key but
        // under another id also comes back here when it is checked or has a note. Unchecked items
        // without a note from another visit are dropped.
        val generatedIds = generated.map { it.id }.toSet()
        val extras = existingItems.filter { item ->
            item.id !in generatedIds && (item.checked || item.note.isNotBlank())
        }.sortedWith(
            compareBy<MaintenanceChecklistItem> { it.lineNumber }
                .thenBy { it.description.lowercase() }
        )
        // distinctBy keeps the first occurrence, so generated items win over extras with the same
        // id and repeated definition ids collapse to the first one in sorted order.
        return (generated + extras).distinctBy { it.id }
    }

    // ─── Visit number ────────────────────────────────────────────────────

    fun calculateNextVisitNumber(installation: MaintenanceInstallation): String {
        // The installation's next index wins when it lies in 1..12; parsePositiveInt truncates
        // decimals ("3.7" gives 3) and does not reject zero or negatives, which the range check
        // then excludes.
        val nextIndex = parsePositiveInt(installation.nextMaintenanceIndex)
        when {
            nextIndex != null && nextIndex in 1..12 -> return nextIndex.toString()
        }
        // Fallback is completed visits plus one: "11" gives "12", while "12" gives 13, which is
        // out of range and yields "", the value callers treat as unknown.
        val completedCount = parsePositiveInt(installation.maintenanceDoneThisYear)
        return completedCount?.plus(1)?.takeIf { it in 1..12 }?.toString().orEmpty()
    }

    // ─── Checklist refresh decision ──────────────────────────────────────

    fun shouldRefreshChecklist(
        previousFields: MaintenanceDraftFields,
        fields: MaintenanceDraftFields,
        serverChecklistProvided: Boolean
    ): Boolean {
        // Compared after trimming so that adding spaces does not count as a change.
        val visitNumberChanged = previousFields.visitNumber.trim() != fields.visitNumber.trim()
        val visitMonthChanged = previousFields.visitMonth.trim() != fields.visitMonth.trim()
        val hasVisitIndex = parseVisitIndex(fields.visitNumber) != null

        // Order decides the result: a change to a valid visit number refreshes even over a server
        // checklist; otherwise a server checklist is kept; an invalid number change still
        // refreshes; a month change counts only when the number does not parse; finally only an
        // empty checklist is refreshed. Example: "3" to "4" with a server list gives true, "3" to
        // "x" gives false.
        return when {
            visitNumberChanged && hasVisitIndex -> true
            serverChecklistProvided -> false
            visitNumberChanged -> true
            !hasVisitIndex && visitMonthChanged -> true
            fields.checklistItems.isNotEmpty() -> false
            else -> true
        }
    }

    // ─── Normalization ───────────────────────────────────────────────────

    fun normalizeReportDropdownDefaults(
        fields: MaintenanceDraftFields,
        readOnly: Boolean,
        phoneCheckOptions: List<MaintenancePhoneCheckOption> = emptyList()
    ): MaintenanceDraftFields {
        // Only the three dropdown values are touched; the reason is turned into an option id when
        // it matches an option's id or name.
        return fields.copy(
            phoneCheck = normalizePhoneCheckValue(fields.phoneCheck),
            phoneCheckReason = normalizePhoneCheckReasonValue(fields.phoneCheckReason, phoneCheckOptions),
            signIncident = normalizeSignIncidentValue(
                rawValue = fields.signIncident,
                blankDefault = if (readOnly) "0" else "1"
            )
        )
    }

    // ─── Checklist display / toggle ──────────────────────────────────────

    fun toggleAllChecklist(items: List<MaintenanceChecklistItem>, checked: Boolean): List<MaintenanceChecklistItem> {
        return items.map { item -> item.copy(checked = checked) }
    }

    /**
     * Appends the number label unless the description already ends with it. Example: description
     * "Freins" with number "012" gives "Freins N°12".
     */
    fun checklistDisplayText(item: MaintenanceChecklistItem): String {
        val description = item.description.trim()
        val binsaNumber = checklistBinsaNumberLabel(item)
        if (binsaNumber.isBlank()) return description
        return if (description.endsWith(binsaNumber)) description else "$description $binsaNumber".trim()
    }

    /**
     * Precedence: the stored label, then the formatted checklist number, then the formatted access
     * review code; all blank gives "".
     */
    fun checklistBinsaNumberLabel(item: MaintenanceChecklistItem): String {
        return item.binsaChecklistNumberLabel.trim()
            .ifBlank { formatBinsaChecklistNumber(item.binsaChecklistNumber) }
            .ifBlank { formatBinsaChecklistNumber(item.accessReviewCode) }
    }

    // ─── Reminder ────────────────────────────────────────────────────────

    fun createDefaultReminder(payload: MaintenanceDraftPayload): MaintenanceReminderItem {
        // The id comes from the current millisecond, so two reminders created in the same
        // millisecond share an id. Fields are passed by position: the operator code and name, a
        // fixed French label and an empty last field.
        return MaintenanceReminderItem(
            "reminder-${System.currentTimeMillis()}",
            payload.context.operator.code,
            payload.context.operator.name,
            "Mission maintenance",
            ""
        )
    }

    // ─── Material articles ───────────────────────────────────────────────

    fun mergeMaterialArticleOptions(
        draftOptions: List<MaintenanceArticleOption>,
        stockOptions: List<MaintenanceMaterialArticleOption>
    ): List<MaintenanceMaterialArticleOption> {
        // Draft options are added first, so when keys collide the draft entry is kept and only
        // image fields are taken from a stock entry.
        val merged = buildList {
            draftOptions.forEach { option ->
                val articleId = option.id.trim()
                // The label falls back to the name, then to the id.
                val label = option.label.trim().ifBlank { option.name.trim() }.ifBlank { articleId }
                // Entries with neither id nor label cannot be keyed and are skipped.
                if (articleId.isBlank() && label.isBlank()) return@forEach
                add(
                    MaintenanceMaterialArticleOption(
                        articleId = articleId,
                        label = label,
                        source = "draft"
                    )
                )
            }
            // Stock options keep all their other fields, including source and images; only id and
            // label are trimmed.
            stockOptions.forEach { option ->
                val articleId = option.articleId.trim()
                val label = option.label.trim().ifBlank { articleId }
                if (articleId.isBlank() && label.isBlank()) return@forEach
                add(
                    option.copy(
                        articleId = articleId,
                        label = label
                    )
                )
            }
        }
        // The key is the lowercased id, or the lowercased label when the id is blank; the
        // LinkedHashMap keeps first-seen order. Example: draft "A1" without image and stock "a1"
        // with an image merge into one entry with the draft label and the stock images.
        return merged.fold(linkedMapOf<String, MaintenanceMaterialArticleOption>()) { acc, option ->
            val key = option.articleId.trim().lowercase().ifBlank { option.label.trim().lowercase() }
            if (key.isNotBlank()) {
                val current = acc[key]
                if (current == null) {
                    acc[key] = option
                } else {
                    // Once the kept entry has any image, later duplicates change nothing;
                    // otherwise the first later duplicate with an image lends all four image
                    // fields.
                    val preferred = when {
                        hasMaterialImage(current) -> current
                        hasMaterialImage(option) -> {
                            current.copy(
                                imageUrl = option.imageUrl,
                                cachedImagePath = option.cachedImagePath,
                                imageUrls = option.imageUrls,
                                cachedImagePaths = option.cachedImagePaths
                            )
                        }
                        else -> current
                    }
                    acc[key] = preferred
                }
            }
            acc
        }.values.toList()
    }

    /**
     * A blank query returns the first limit options unfiltered; otherwise matching is delegated to
     * StockPayloadParser.matchesItemQuery on a StockItem built from the option.
     */
    fun filterMaterialArticleOptions(
        options: List<MaintenanceMaterialArticleOption>,
        query: String,
        limit: Int = 8
    ): List<MaintenanceMaterialArticleOption> {
        if (query.isBlank()) {
            return options.take(limit)
        }
        return options.filter { option ->
            StockPayloadParser.matchesItemQuery(option.toStockItem(), query)
        }.take(limit)
    }

    /**
     * The raw query, untrimmed, becomes the article id in the two non-matching branches.
     */
    fun applyMaterialArticleQuery(
        line: MaintenanceMaterialLine,
        query: String,
        options: List<MaintenanceMaterialArticleOption>
    ): MaintenanceMaterialLine {
        val exactMatch = findExactMaterialArticleOption(options, query)
        // An exact id or label match fills id and label; a query equal to the current id apart
        // from case and spaces keeps the label; any other text clears the label because it no
        // longer names a known article.
        return when {
            exactMatch != null -> applyMaterialArticleOption(line, exactMatch)
            query.trim().equals(line.articleId.trim(), ignoreCase = true) -> {
                line.copy(
                    articleId = query
                )
            }
            else -> {
                line.copy(
                    articleId = query,
                    label = ""
                )
            }
        }
    }

    /**
     * The label falls back to the article id when the option has none.
     */
    fun applyMaterialArticleOption(
        line: MaintenanceMaterialLine,
        option: MaintenanceMaterialArticleOption
    ): MaintenanceMaterialLine {
        return line.copy(
            articleId = option.articleId,
            label = option.label.ifBlank { option.articleId }
        )
    }

    /**
     * Only lines with an article id and no label are filled; existing labels are never overwritten
     * and unmatched lines stay as they are.
     */
    fun hydrateMaterialLabels(
        materials: List<MaintenanceMaterialLine>,
        options: List<MaintenanceMaterialArticleOption>
    ): List<MaintenanceMaterialLine> {
        return materials.map { line ->
            if (line.articleId.isBlank() || line.label.isNotBlank()) {
                line
            } else {
                val match = findExactMaterialArticleOption(options, line.articleId)
                if (match == null) line else applyMaterialArticleOption(line, match)
            }
        }
    }

    // ─── Derived values ──────────────────────────────────────────────────

    fun applyDerivedValues(
        fields: MaintenanceDraftFields,
        fallbackHourlyPrice: Double = fields.hourlyPrice
    ): MaintenanceDraftFields {
        // A price of zero or less is replaced by the fallback; since the fallback defaults to the
        // same value, calling without it leaves the price unchanged.
        val effectiveHourlyPrice = fields.hourlyPrice.takeIf { it > 0.0 } ?: fallbackHourlyPrice
        val metrics = computeMetrics(
            travelStart = fields.travelStart,
            workStart = fields.workStart,
            workEnd = fields.workEnd,
            hourlyPrice = effectiveHourlyPrice
        )
        // Durations are written back as the labels MaintenanceComputedMetrics exposes, and the
        // effective price is stored so later calls see it.
        return fields.copy(
            workDuration = metrics.workDurationLabel,
            travelDuration = metrics.travelDurationLabel,
            hourlyPrice = effectiveHourlyPrice,
            totalAmount = metrics.totalAmount
        )
    }

    /**
     * Keeps digits only, then the first seven: "12 345-678" becomes "1234567".
     */
    fun normalizeStartCountInput(rawValue: String): String {
        return rawValue.filter { it in '0'..'9' }.take(START_COUNT_MAX_DIGITS)
    }

    fun computeMetrics(
        travelStart: String,
        workStart: String,
        workEnd: String,
        hourlyPrice: Double
    ): MaintenanceComputedMetrics {
        // Any unparseable time is treated as missing, giving a zero duration instead of an error;
        // validation reports the bad input separately.
        val workStartMinutes = parseTimeValue(workStart)
        val workEndMinutes = parseTimeValue(workEnd)
        val travelStartMinutes = parseTimeValue(travelStart)

        // An end earlier than the start counts as the next day: 22:00 to 01:00 gives 180 minutes.
        val workMinutes =
            if (workStartMinutes == null || workEndMinutes == null) 0
            else wrapDuration(workStartMinutes, workEndMinutes)
        // Travel runs from travel start to work start and is zero when either is missing.
        val travelMinutes =
            if (travelStart.isBlank() || travelStartMinutes == null || workStartMinutes == null) 0
            else wrapDuration(travelStartMinutes, workStartMinutes)

        // Rounded to three decimals
        val totalAmount = Math.rint(((workMinutes + travelMinutes) / 60.0) * hourlyPrice * 1000.0) / 1000.0
        // Worked example: 90 work minutes plus 30 travel minutes at 45.5 per hour gives 2 hours
        // times 45.5, so 91.0.
        return MaintenanceComputedMetrics(
            workMinutes,
            travelMinutes,
            totalAmount
        )
    }

    // ─── Validation ──────────────────────────────────────────────────────

    fun validateBeforeSubmit(
        draftPayload: MaintenanceDraftPayload?,
        fields: MaintenanceDraftFields,
        readOnly: Boolean,
        photoBusy: Boolean,
        allowedPhoneCheckReasons: List<String>
    ): String? {
        // Checks run in a fixed order and the first failing one's message is returned; null means
        // the report may be submitted.
        if (readOnly) return "Ce rapport est en lecture seule."
        if (photoBusy) return "Attends la fin du traitement des photos avant de valider."
        // A missing draft and an installation id of zero or less are rejected the same way.
        if (draftPayload == null || draftPayload.installationId <= 0L) {
            return "Impossible de charger le brouillon maintenance."
        }
        if (fields.reportDate.isBlank()) return "Date du rapport obligatoire."

        // The start count is required and must be digits only, at most seven.
        validateStartCount(fields.startCount)?.let { return it }

        // The parsed minutes are discarded; only the exceptions matter, each carrying the field
        // label. Travel start may be blank, the work times may not.
        try {
            parseTimeInput("Heure debut trajet", fields.travelStart, required = false)
            parseTimeInput("Heure debut travail", fields.workStart, required = true)
            parseTimeInput("Heure fin travail", fields.workEnd, required = true)
        } catch (error: IllegalArgumentException) {
            return error.message.orEmpty().ifBlank { "Validation impossible." }
        }

        // Normalized the same way as in buildSubmitPayload, so "oui" passes as "S" and a blank
        // sign incident passes as "1".
        val normalizedPhoneCheck = normalizePhoneCheckValue(fields.phoneCheck)
        val normalizedSignIncident = normalizeSignIncidentValue(fields.signIncident, blankDefault = "1")

        if (normalizedPhoneCheck !in allowedPhoneCheckValues) return "Controle telephonique invalide."
        if (normalizedSignIncident !in allowedSignIncidentValues) return "Incident de signature invalide."
        // Skipped when no allowed list is given; the trimmed raw reason is compared directly, so
        // an option name that is not itself listed is rejected.
        if (fields.phoneCheckReason.isNotBlank() && allowedPhoneCheckReasons.isNotEmpty() &&
            fields.phoneCheckReason.trim() !in allowedPhoneCheckReasons
        ) {
            return "Motif de controle telephonique invalide."
        }
        // Status "N", in any case, needs a non-billable type.
        if (fields.status.trim().equals("N", ignoreCase = true) && fields.nonBillableType.isBlank()) {
            return "Type non facturable obligatoire."
        }
        return null
    }

    /**
     * Returns null when the value is valid, otherwise the first matching French error message.
     */
    private fun validateStartCount(rawValue: String): String? {
        val normalizedStartCount = rawValue.trim()
        if (normalizedStartCount.isBlank()) return "Compteur depart obligatoire."
        if (normalizedStartCount.any { it !in '0'..'9' }) {
            return "Compteur depart invalide: chiffres uniquement."
        }
        // Length is checked before the number itself, so "12345678" fails here.
        if (normalizedStartCount.length > START_COUNT_MAX_DIGITS) {
            return "Compteur depart invalide: 7 chiffres maximum."
        }
        val numericValue = normalizedStartCount.toLongOrNull()
        return when {
            numericValue == null -> "Compteur depart invalide."
            numericValue > START_COUNT_MAX_VALUE -> "Compteur depart invalide: maximum $START_COUNT_MAX_VALUE."
            else -> null
        }
    }

    // ─── Payload builder ─────────────────────────────────────────────────

    fun buildSubmitPayload(
        draftPayload: MaintenanceDraftPayload,
        fields: MaintenanceDraftFields,
        source: String,
        externalAccess: Boolean
    ): MaintenanceSubmitPayload {
        // Normalizes as an editable report, so a blank sign incident becomes "1", and recomputes
        // derived values so totals match the times being sent.
        val normalizedFields = applyDerivedValues(
            normalizeReportDropdownDefaults(fields, readOnly = false, phoneCheckOptions = draftPayload.context.phoneCheckOptions),
            fallbackHourlyPrice = draftPayload.draft.hourlyPrice
        )
        // A blank status defaults to "E".
        val normalizedStatus = normalizedFields.status.trim().ifBlank { "E" }
        // The non-billable type is sent only for status "N"; a blank codth becomes "0001"; the
        // hourly price falls back to the draft's when zero or less.
        return MaintenanceSubmitPayload(
            installationId = draftPayload.installationId,
            source = source,
            externalAccess = externalAccess,
            reportDate = normalizedFields.reportDate.trim(),
            status = normalizedStatus,
            nonBillableType = if (normalizedStatus.equals("N", ignoreCase = true)) {
                normalizedFields.nonBillableType.trim()
            } else "",
            internalNumber = normalizedFields.internalNumber.trim(),
            vandalism = normalizedFields.vandalism,
            visibleOnWeb = normalizedFields.visibleOnWeb,
            reviewed = normalizedFields.reviewed,
            codth = normalizedFields.codth.trim().ifBlank { "0001" },
            finalization = normalizedFields.finalization,
            apparatusStopped = normalizedFields.apparatusStopped,
            travelStart = normalizedFields.travelStart.trim(),
            workStart = normalizedFields.workStart.trim(),
            workEnd = normalizedFields.workEnd.trim(),
            visitYear = normalizedFields.visitYear.trim(),
            visitMonth = normalizedFields.visitMonth.trim(),
            visitNumber = normalizedFields.visitNumber.trim(),
            startCount = normalizedFields.startCount.trim(),
            pitTime = normalizedFields.pitTime.trim(),
            cabinTime = normalizedFields.cabinTime.trim(),
            machineRoomTime = normalizedFields.machineRoomTime.trim(),
            controllerTime = normalizedFields.controllerTime.trim(),
            phoneCheck = normalizePhoneCheckValue(normalizedFields.phoneCheck),
            phoneCheckReason = normalizePhoneCheckReasonValue(
                rawValue = normalizedFields.phoneCheckReason,
                options = draftPayload.context.phoneCheckOptions
            ),
            phoneCheckNote = normalizedFields.phoneCheckNote.trim(),
            observations = normalizedFields.observations.trim(),
            signIncident = normalizeSignIncidentValue(normalizedFields.signIncident, blankDefault = "1"),
            signer = normalizedFields.signer.trim(),
            floor = normalizedFields.floor.trim(),
            signerEmail = normalizedFields.signerEmail.trim(),
            checklistItems = normalizedFields.checklistItems,
            materials = normalizedFields.materials,
            photos = normalizedFields.photos,
            reminders = normalizedFields.reminders,
            hourlyPrice = normalizedFields.hourlyPrice.takeIf { it > 0.0 } ?: draftPayload.draft.hourlyPrice
        )
    }

    // ─── Time parsing ────────────────────────────────────────────────────

    fun parseTimeInput(label: String, rawValue: String, required: Boolean): Int? {
        // Returns minutes since midnight, or null when the field is blank and optional; blank
        // required or unparseable input throws IllegalArgumentException with the label in the
        // message.
        val normalized = rawValue.trim()
        if (normalized.isBlank()) {
            if (required) throw IllegalArgumentException("$label obligatoire.")
            return null
        }
        val parsedMinutes = parseTimeValue(normalized) ?: throw IllegalArgumentException("$label invalide.")
        return parsedMinutes
    }

    /**
     * Accepts "8", "8:30", "8h30", "8.30" and "8,30"; hours run up to 48, so "25:00" gives 1500.
     * Example: "8h30" gives 8 * 60 + 30 = 510.
     */
    private fun parseTimeValue(rawValue: String): Int? {
        val normalized = rawValue.trim()
        if (normalized.isBlank()) return null
        // Commas become dots and letters are lowercased so "8,30" and "8H30" fit the second
        // pattern.
        val sanitized = normalized.replace(',', '.').lowercase()
        val match = Regex("^(\\d{1,2})$").matchEntire(sanitized)
            ?: Regex("^(\\d{1,2})[:h\\.](\\d{2})$").matchEntire(sanitized)
            ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        // In the hour-only form there is no second group, so getOrNull returns null and minutes
        // default to 0.
        val minute = match.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
        if (hour !in 0..48 || minute !in 0..59) return null
        return hour * 60 + minute
    }

    // ─── Internal helpers ────────────────────────────────────────────────

    private fun findExactMaterialArticleOption(
        options: List<MaintenanceMaterialArticleOption>,
        rawValue: String
    ): MaintenanceMaterialArticleOption? {
        // An id match beats a label match, both case-insensitive; only the query is trimmed, not
        // the option values.
        val normalized = rawValue.trim()
        if (normalized.isBlank()) return null
        return options.firstOrNull { option -> option.articleId.equals(normalized, ignoreCase = true) }
            ?: options.firstOrNull { option -> option.label.equals(normalized, ignoreCase = true) }
    }

    /**
     * Converted only so matchesItemQuery can be reused; the option's source is passed as the store
     * name.
     */
    private fun MaintenanceMaterialArticleOption.toStockItem(): StockItem {
        return StockItem(
            articleId,
            label,
            0.0,
            storeName = source
        )
    }

    /**
     * Any non-blank single or list image field counts as having an image.
     */
    private fun hasMaterialImage(option: MaintenanceMaterialArticleOption): Boolean {
        return option.imageUrl.isNotBlank() ||
            option.cachedImagePath.isNotBlank() ||
            option.imageUrls.any { it.isNotBlank() } ||
            option.cachedImagePaths.any { it.isNotBlank() }
    }

    /**
     * Key format "lineNumber|trimmed lowercase description"; both overloads must build the same
     * string for definitions to find saved items.
     */
    private fun technicalLineKey(definition: MaintenanceChecklistDefinition): String {
        return "${definition.lineNumber}|${definition.description.trim().lowercase()}"
    }

    private fun technicalLineKey(item: MaintenanceChecklistItem): String {
        return "${item.lineNumber}|${item.description.trim().lowercase()}"
    }

    /**
     * Maps "1".."12" to 0..11 and everything else to null.
     */
    private fun parseVisitIndex(rawValue: String): Int? =
        parsePositiveInt(rawValue)?.takeIf { it in 1..12 }?.minus(1)

    /**
     * Commas are read as decimal points and decimals are truncated: "3,0" and "3.9" both give 3.
     * Non-numeric text gives null; zero and negatives pass.
     */
    private fun parsePositiveInt(rawValue: String): Int? {
        val normalized = rawValue.trim().replace(',', '.')
        return normalized.toIntOrNull() ?: normalized.toDoubleOrNull()?.toInt()
    }

    /**
     * Adds a day when the end is earlier; equal times give 0, never 24 hours.
     */
    private fun wrapDuration(startMinutes: Int, endMinutes: Int): Int {
        val normalizedEnd = if (endMinutes < startMinutes) endMinutes + (24 * 60) else endMinutes
        return normalizedEnd - startMinutes
    }

    /**
     * Matching is case-insensitive; blank becomes "NR" and unknown values pass through trimmed.
     */
    private fun normalizePhoneCheckValue(rawValue: String): String {
        val normalized = rawValue.trim()
        return when (normalized.lowercase()) {
            "", "non revise", "non révisé" -> "NR"
            "oui" -> "S"
            "non" -> "N"
            "non applicable" -> "NP"
            else -> normalized
        }
    }

    /**
     * An exact, case-sensitive id match comes first, then a case-insensitive name match returns
     * its id; otherwise the trimmed input is kept.
     */
    private fun normalizePhoneCheckReasonValue(
        rawValue: String,
        options: List<MaintenancePhoneCheckOption>
    ): String {
        val normalized = rawValue.trim()
        if (normalized.isBlank()) return ""
        options.firstOrNull { it.id == normalized }?.id?.let { return it }
        return options.firstOrNull { it.name.equals(normalized, ignoreCase = true) }?.id ?: normalized
    }

    /**
     * Known labels, with or without accents, map to codes; a blank value takes blankDefault and
     * anything else passes through trimmed.
     */
    private fun normalizeSignIncidentValue(rawValue: String, blankDefault: String): String {
        return when (rawValue.trim().lowercase()) {
            "aucun" -> "0"
            "absent", "client absent" -> "1"
            "sans acces", "sans accès" -> "2"
            "signature groupee", "signature groupée" -> "3"
            "justificatif" -> "4"
            "rapport interne" -> "5"
            "" -> blankDefault
            else -> rawValue.trim()
        }
    }

    /**
     * Removes the "n°" prefix, strips leading zeros from all-digit values ("007" becomes "7",
     * "000" becomes "0") and prefixes "N°"; other values stay as typed, so "12A" becomes "N°12A".
     */
    private fun formatBinsaChecklistNumber(rawValue: String): String {
        val normalized = rawValue.trim().replace(binsaChecklistNumberPrefixRegex, "").trim()
        if (normalized.isBlank()) return ""
        val cleanValue = if (normalized.all { it in '0'..'9' }) {
            normalized.trimStart('0').ifBlank { "0" }
        } else normalized
        return "N°$cleanValue"
    }
}
