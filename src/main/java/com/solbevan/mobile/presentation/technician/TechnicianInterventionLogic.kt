/*
 * Prepares, checks and finalizes a technician's intervention report draft. buildInitialDraft fills
 * a draft from the intervention detail, taking each field from the first non-blank of several
 * source-field keys, report-detail sections or installation data. canAddPhoto then gates each
 * photo by count and size, validateBeforeSubmit returns the first blocking French message or null,
 * and buildSubmitPayload trims the draft and normalizes it into the payload. Date-times go through
 * normalizeDateTimeWithOffset, so stored values are ISO offset strings truncated to seconds. The
 * object keeps no mutable state; the clock instant and zone are parameters that default to now and
 * the system zone.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionClassificationDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionDetail
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionReportSubmitPayload

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object TechnicianInterventionLogic {
    /**
     * Sizes are the UTF-8 byte length of the data URL string as stored, not the decoded image
     * size.
     */
    const val MAX_PHOTO_DATA_URL_BYTES = 350 * 1024
    const val MAX_TOTAL_PHOTO_DATA_URL_BYTES = 900 * 1024
    const val MAX_PHOTOS = 4

    fun buildInitialDraft(
        detail: TechnicianInterventionDetail,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TechnicianInterventionReportDraft {
        // Missing keys give null, which firstText skips, so absent source fields simply fall
        // through to the next candidate.
        val fields = detail.sourceFields
        val completedAt = formatOffsetDateTime(now, zoneId)
        // The start comes from the line first, then the two source keys; if none is usable it
        // falls back to now, so a draft always carries a valid offset timestamp.
        val startedAt = normalizeDateTimeWithOffset(
            rawValue = firstText(
                detail.line.startedAt,
                fields["startedAt"],
                fields["startAt"]
            ),
            fallbackInstant = now,
            zoneId = zoneId
        )
        // finishedAt starts equal to startedAt here, but buildSubmitPayload ignores it and uses
        // the submit instant instead.
        return TechnicianInterventionReportDraft(
            localReportId = stableLocalReportId(detail),
            reportOpenedAt = completedAt,
            startedAt = startedAt,
            finishedAt = startedAt,
            contactName = firstText(fields["A_PERCON"], fields["personaContacto"], fields["PersonaContacto"], fields["contactName"], fields["clientContact"]),
            contactPhone = firstText(fields["A_TELCON"], fields["telefonoContacto"], fields["TelefonoContacto"], fields["contactPhone"]),
            contactFloor = firstText(fields["A_PISCON"], fields["pisoContacto"], fields["PisoContacto"], fields["contactFloor"]),
            interventionReason = firstText(fields["A_MOT"], fields["interventionReason"], detail.title),
            observationsText = firstText(detail.line.observations, fields["observationsText"]),
            resolutionText = detail.line.resolution,
            apparatusObservationText = accessObservationText(detail),
            deviceState = firstText(fields["deviceState"], reportFieldValue(detail, "resolution", "Etat appareil")),
            stopType = firstText(fields["stopType"], reportFieldValue(detail, "resolution", "Type arret")),
            stopReason = firstText(fields["stopReason"], reportFieldValue(detail, "resolution", "Motif arret")),
            blockedFloor = firstText(fields["blockedFloor"], reportFieldValue(detail, "resolution", "Etage condamne")),
            signerName = detail.line.signerName,
            signerFloor = reportFieldValue(detail, "signature", "Etage signataire"),
            signatureIncident = "client absent",
            classification = TechnicianInterventionClassificationDraft(
                origin = classificationValue(detail, "origin"),
                localization = classificationValue(detail, "localization"),
                equipment = classificationValue(detail, "equipment"),
                state = classificationValue(detail, "state"),
                action = classificationValue(detail, "action"),
                closure = classificationValue(detail, "closure"),
                organ = classificationValue(detail, "organ")
            )
        )
    }

    fun validateBeforeSubmit(
        draft: TechnicianInterventionReportDraft,
        photoBusy: Boolean,
        requireClassification: Boolean = false
    ): String? {
        // Checks run in this order and the first failing one wins, so a busy photo pipeline hides
        // every other error.
        if (photoBusy) return "Attends la fin du traitement des photos avant de valider."
        if (draft.resolutionText.trim().isBlank()) return "La resolution est obligatoire."
        // An empty signer is accepted only when the incident text is a real incident; placeholder
        // words such as "aucun" count as none.
        if (draft.signerName.trim().isBlank() && !hasRealSignatureIncident(draft.signatureIncident)) {
            return "Indique le signataire ou un incident de signature."
        }
        if (requireClassification) {
            requiredClassificationError(draft.classification)?.let { return it }
        }
        if (draft.photos.size > 4) return "Maximum 4 photos."
        // The per-photo limit is enforced only in canAddPhoto; here only the total is rechecked.
        if (totalPhotoDataUrlBytes(draft.photos) > MAX_TOTAL_PHOTO_DATA_URL_BYTES) {
            return "Photos trop volumineuses. Maximum environ 900 KB au total."
        }
        return null
    }

    fun buildSubmitPayload(
        detail: TechnicianInterventionDetail,
        draft: TechnicianInterventionReportDraft,
        finishedAt: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault()
    ): TechnicianInterventionReportSubmitPayload {
        // When the detail is not fully editable, contact, reason, observation and stop fields are
        // sent empty and the apparatus observation is rebuilt from installation data, so draft
        // edits to them are dropped.
        val editable = detail.fullEditable
        val openedAt = normalizeDateTimeWithOffset(
            rawValue = draft.reportOpenedAt,
            fallbackInstant = finishedAt,
            zoneId = zoneId
        )
        // A blank start falls back to the already normalized opened-at value, and failing that to
        // the submit instant.
        val startedAt = normalizeDateTimeWithOffset(
            rawValue = draft.startedAt.ifBlank { openedAt },
            fallbackInstant = finishedAt,
            zoneId = zoneId
        )
        return TechnicianInterventionReportSubmitPayload(
            localReportId = draft.localReportId.ifBlank { stableLocalReportId(detail) },
            reportOpenedAt = openedAt,
            resolutionText = draft.resolutionText.trim(),
            apparatusObservationText = if (editable) draft.apparatusObservationText.trim() else accessObservationText(detail),
            "not_done",
            "not_done",
            signerName = draft.signerName.trim(),
            signerFloor = draft.signerFloor.trim(),
            signatureIncident = draft.signatureIncident.trim().ifBlank { "client absent" },
            classification = draft.classification.trimmed(),
            materials = draft.materials.map { it.trimmedForIntervention() },
            photos = draft.photos,
            startedAt = startedAt,
            finishedAt = formatOffsetDateTime(finishedAt, zoneId),
            contactName = if (editable) draft.contactName.trim() else "",
            contactPhone = if (editable) draft.contactPhone.trim() else "",
            contactFloor = if (editable) draft.contactFloor.trim() else "",
            interventionReason = if (editable) draft.interventionReason.trim() else "",
            observationsText = if (editable) draft.observationsText.trim() else "",
            deviceState = if (editable) draft.deviceState.trim() else "",
            stopType = if (editable) draft.stopType.trim() else "",
            stopReason = if (editable) draft.stopReason.trim() else "",
            blockedFloor = if (editable) draft.blockedFloor.trim() else ""
        )
    }

    fun canAddPhoto(
        currentPhotos: List<MaintenancePhotoItem>,
        nextPhoto: MaintenancePhotoItem
    ): String? {
        // For example, three photos of 300 KB each total exactly 900 KB, which passes, but a
        // fourth photo of even 10 KB is rejected by the count check before any size check runs.
        if (currentPhotos.size >= MAX_PHOTOS) return "Maximum 4 photos."
        if (dataUrlBytes(nextPhoto) > MAX_PHOTO_DATA_URL_BYTES) {
            return "Photo trop volumineuse. Maximum environ 350 KB."
        }
        // The total includes the candidate photo, so it tests the list as it would be after adding
        // it.
        if (totalPhotoDataUrlBytes(currentPhotos + nextPhoto) > MAX_TOTAL_PHOTO_DATA_URL_BYTES) {
            return "Photos trop volumineuses. Maximum environ 900 KB au total."
        }
        return null
    }

    fun accessObservationText(detail: TechnicianInterventionDetail): String {
        val installation = detail.installation
        // Each non-blank value becomes a "label: value" line and blank ones are skipped; for
        // instance an access info of "  Porte B " with an empty digicode gives just "Acces: Porte
        // B".
        return listOf(
            "Acces" to installation.accessInfo,
            "Acces batiment" to installation.accesBatiment,
            "Digicode" to installation.digicode,
            "Observation PDA" to installation.observationPda,
            "Observation appareil" to installation.note
        ).mapNotNull { (label, rawValue) ->
            val value = rawValue.trim().takeIf { it.isNotBlank() } ?: return@mapNotNull null
            "$label: $value"
        }.joinToString(separator = "\n")
    }

    fun hasRealSignatureIncident(value: String): Boolean {
        // Trimming and lowercasing make the comparison ignore case and surrounding spaces, so "
        // NON " counts as no incident.
        val normalized = value.trim().lowercase()
        return normalized.isNotBlank() && normalized !in setOf("aucun", "none", "no", "non")
    }

    fun totalPhotoDataUrlBytes(photos: List<MaintenancePhotoItem>): Int {
        return photos.sumOf { dataUrlBytes(it) }
    }

    fun dataUrlBytes(photo: MaintenancePhotoItem): Int = photo.dataUrl.toByteArray(Charsets.UTF_8).size

    private fun reportFieldValue(
        detail: TechnicianInterventionDetail,
        sectionKey: String,
        label: String
    ): String {
        // Each missing level (details, section or field) yields an empty string; a blank value
        // falls back to the field's display text.
        val details = detail.reportDetails ?: return ""
        val section = details.sections.orEmpty().firstOrNull { it.key == sectionKey } ?: return ""
        val field = section.fields.firstOrNull { it.label == label } ?: return ""
        return field.value.ifBlank { field.display.orEmpty() }
    }

    private fun classificationValue(detail: TechnicianInterventionDetail, key: String): String {
        return detail.reportDetails
            ?.classification
            .orEmpty()
            .firstOrNull { it.key == key }
            ?.submitValue
            .orEmpty()
    }

    private fun firstText(vararg values: String?): String {
        // Returns the first non-blank candidate trimmed, or an empty string when every candidate
        // is null or blank.
        return values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()
    }

    private fun requiredClassificationError(
        classification: TechnicianInterventionClassificationDraft
    ): String? {
        // Only the first missing choice is reported, in this order; organ is not required.
        return when {
            classification.origin.trim().isBlank() -> "Selectionne l'origine."
            classification.localization.trim().isBlank() -> "Selectionne la localisation."
            classification.equipment.trim().isBlank() -> "Selectionne l'equipement."
            classification.state.trim().isBlank() -> "Selectionne l'etat."
            classification.action.trim().isBlank() -> "Selectionne l'action."
            classification.closure.trim().isBlank() -> "Selectionne la cloture."
            else -> null
        }
    }

    private fun formatOffsetDateTime(instant: Instant, zoneId: ZoneId): String {
        // Truncating to seconds keeps fractional seconds out of the ISO output.
        return instant.atZone(zoneId)
            .toOffsetDateTime()
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }

    private fun normalizeDateTimeWithOffset(
        rawValue: String,
        fallbackInstant: Instant,
        zoneId: ZoneId
    ): String {
        // Parsing tries an explicit offset or zone, then an instant, then a local date-time read
        // in zoneId, and finally the fallback instant; unparseable text is silently replaced.
        val trimmed = rawValue.trim()
        if (trimmed.isBlank()) return formatOffsetDateTime(fallbackInstant, zoneId)
        // An offset present in the input is kept as given, not converted to zoneId.
        parseOffsetDateTime(trimmed)?.let { offsetDateTime ->
            return offsetDateTime
                .truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
        parseInstant(trimmed)?.let { instant ->
            return formatOffsetDateTime(instant, zoneId)
        }
        // Minute-precision inputs such as "T09:30" or a space-separated date and time are accepted
        // here and given zoneId's offset for that moment.
        parseLocalDateTime(trimmed)?.let { local ->
            return local.atZone(zoneId)
                .toOffsetDateTime()
                .truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }
        return formatOffsetDateTime(fallbackInstant, zoneId)
    }

    private fun parseOffsetDateTime(value: String): OffsetDateTime? {
        return runCatching {
            OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }.getOrNull() ?: runCatching {
            // Covers strings that carry a region zone ID in brackets, which the plain offset
            // formatter rejects.
            ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME).toOffsetDateTime()
        }.getOrNull()
    }

    private fun parseInstant(value: String): Instant? {
        return runCatching { Instant.parse(value) }.getOrNull()
    }

    private fun parseLocalDateTime(value: String): LocalDateTime? {
        return runCatching {
            LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(value, localDateTimeFormatter)
        }.getOrNull() ?: runCatching {
            LocalDateTime.parse(value, localDateTimeWithSpaceFormatter)
        }.getOrNull()
    }

    private fun stableLocalReportId(detail: TechnicianInterventionDetail): String {
        // A positive id is preferred, then number, then title; an id of 42 gives
        // "technician-intervention-42-report". The result is deterministic for the same detail.
        val identity = detail.id?.takeIf { it > 0L }?.toString()
            ?: detail.number.ifBlank { detail.title }.trim()
        return "technician-intervention-$identity-report"
    }

    /**
     * Both patterns stop at minutes, so the parsed values have zero seconds.
     */
    private val localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    private val localDateTimeWithSpaceFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    private fun TechnicianInterventionClassificationDraft.trimmed(): TechnicianInterventionClassificationDraft {
        return copy(
            origin = origin.trim(),
            localization = localization.trim(),
            equipment = equipment.trim(),
            state = state.trim(),
            action = action.trim(),
            closure = closure.trim(),
            organ = organ.trim()
        )
    }

    /**
     * A blank type takes the normalized kind.
     */
    private fun MaintenanceMaterialLine.trimmedForIntervention(): MaintenanceMaterialLine {
        // The kind is derived from kind, type and label together before the type is filled, so a
        // blank type inherits that derived kind.
        val normalizedKind = normalizeMaterialKind(kind, type, label)
        val normalizedType = type.trim().ifBlank { normalizedKind }
        return copy(
            kind = normalizedKind,
            type = normalizedType,
            articleId = articleId.trim(),
            label = label.trim()
        )
    }

    private fun normalizeMaterialKind(kind: String, type: String, label: String): String {
        // Keyword matching runs on the joined text before the kind itself is consulted, and labor
        // words are tested before other words. For example, kind "Article" with label "Autre
        // piece" becomes "other", and a label of "Main d'oeuvre" with any kind becomes "labor".
        val text = listOf(kind, type, label).joinToString(" ").trim().lowercase()
        return when {
            text.contains("labor") ||
                text.contains("labour") ||
                text.contains("main_d") ||
                text.contains("main-d") ||
                text.contains("main d") ||
                text.contains("oeuvre") ||
                text.contains("\u00c5\u201cuvre".lowercase()) -> "labor"
            text.contains("other") || text.contains("autre") -> "other"
            // A recognised explicit kind is kept only when no keyword matched; anything else
            // defaults to "article".
            kind.trim().lowercase() in setOf("article", "labor", "other") -> kind.trim().lowercase()
            else -> "article"
        }
    }
}
