/*
 * Turns a technician work-order detail into an editable report draft, checks the draft and its
 * photos against fixed limits, and then converts it into a trimmed submit payload.
 * buildInitialDraft runs first. validateBeforeSubmit runs before buildSubmitPayload and returns
 * null when the draft may be sent. canAddPhoto gates each new photo. Every timestamp goes through
 * normalizeDateTimeWithOffset, so the draft and the payload both carry ISO offset date-times
 * truncated to seconds.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderChecklistDraftItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderDetail
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportSubmitPayload

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object TechnicianWorkOrderLogic {
    const val MAX_PHOTOS = 4
    /**
     * Both limits count the UTF-8 bytes of the data URL string, not the decoded image: 350 × 1024
     * = 358400 bytes per photo and 921600 bytes in total, so three photos at the per-photo maximum
     * (1075200 bytes) already exceed the total.
     */
    const val MAX_PHOTO_DATA_URL_BYTES = 350 * 1024
    const val MAX_TOTAL_PHOTO_DATA_URL_BYTES = 900 * 1024

    /**
     * These two patterns are used only as the last fallbacks of parseLocalDateTime.
     */
    private val localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")
    private val localDateTimeWithSpaceFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    fun buildInitialDraft(
        detail: TechnicianWorkOrderDetail,
        now: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): TechnicianWorkOrderReportDraft {
        val nowText = formatOffsetDateTime(now, zoneId)
        val sourceLine = detail.lines.firstOrNull()
        // The start time is taken from the first of these that is non-blank: the first line's
        // start, then the startedAt source field, then the order date.
        val openedAt = firstText(
            sourceLine?.startedAt,
            detail.sourceFields["startedAt"],
            detail.date,
        )

        return TechnicianWorkOrderReportDraft(
            localReportId = stableLocalReportId(detail),
            reportOpenedAt = nowText,
            startedAt = normalizeDateTimeWithOffset(openedAt, now, zoneId),
            workDone = firstText(sourceLine?.resolution, detail.localReport?.summary),
            signerName = detail.localReport?.fields?.get("signerName").orEmpty(),
            signatureIncident = detail.localReport?.fields?.get("signatureIncident").orEmpty().ifBlank { "client absent" },
            checklist = detail.checklist.mapIndexed { index, item ->
                TechnicianWorkOrderChecklistDraftItem(
                    id = item.id.ifBlank { "check-$index" },
                    label = item.displayLabel,
                    checked = item.checked ?: indicatesDone(item.status),
                    comment = item.comment,
                )
            },
        )
    }

    /**
     * The branches are checked in order and only the first message is returned, so a busy photo
     * step hides every other problem.
     */
    fun validateBeforeSubmit(
        draft: TechnicianWorkOrderReportDraft,
        photoBusy: Boolean,
    ): String? = when {
        photoBusy -> "Attends la fin du traitement des photos avant de valider."
        draft.workDone.trim().isBlank() -> "Le rapport de travail est obligatoire."
        draft.photos.size > MAX_PHOTOS -> "Maximum $MAX_PHOTOS photos."
        totalPhotoDataUrlBytes(draft.photos) > MAX_TOTAL_PHOTO_DATA_URL_BYTES -> {
            "Photos trop volumineuses. Maximum environ ${MAX_TOTAL_PHOTO_DATA_URL_BYTES / 1024} KB au total."
        }
        else -> null
    }

    fun buildSubmitPayload(
        detail: TechnicianWorkOrderDetail,
        draft: TechnicianWorkOrderReportDraft,
        finishedAt: Instant = Instant.now(),
        zoneId: ZoneId = ZoneId.systemDefault(),
    ): TechnicianWorkOrderReportSubmitPayload {
        // The open time stored in the draft is parsed again here. If it is blank or cannot be
        // parsed, the finish instant is used instead.
        val reportOpenedAt = normalizeDateTimeWithOffset(draft.reportOpenedAt, finishedAt, zoneId)
        return TechnicianWorkOrderReportSubmitPayload(
            localReportId = draft.localReportId.ifBlank { stableLocalReportId(detail) },
            reportOpenedAt = reportOpenedAt,
            startedAt = normalizeDateTimeWithOffset(draft.startedAt.ifBlank { reportOpenedAt }, finishedAt, zoneId),
            finishedAt = formatOffsetDateTime(finishedAt, zoneId),
            workDone = draft.workDone.trim(),
            signerName = draft.signerName.trim(),
            signatureIncident = draft.signatureIncident.trim().ifBlank { "client absent" },
            checklist = draft.checklist.map { item ->
                item.copy(label = item.label.trim(), comment = item.comment.trim())
            },
            materials = draft.materials.map { it.trimmedForWorkOrder() },
            photos = draft.photos,
        )
    }

    /**
     * The count uses >=, because this check runs before the photo is appended. With four photos
     * already present, a fifth is refused.
     */
    fun canAddPhoto(
        currentPhotos: List<MaintenancePhotoItem>,
        nextPhoto: MaintenancePhotoItem,
    ): String? = when {
        currentPhotos.size >= MAX_PHOTOS -> "Maximum $MAX_PHOTOS photos."
        dataUrlBytes(nextPhoto) > MAX_PHOTO_DATA_URL_BYTES -> {
            "Photo trop volumineuse. Maximum environ ${MAX_PHOTO_DATA_URL_BYTES / 1024} KB."
        }
        totalPhotoDataUrlBytes(currentPhotos + nextPhoto) > MAX_TOTAL_PHOTO_DATA_URL_BYTES -> {
            "Photos trop volumineuses. Maximum environ ${MAX_TOTAL_PHOTO_DATA_URL_BYTES / 1024} KB au total."
        }
        else -> null
    }

    fun totalPhotoDataUrlBytes(photos: List<MaintenancePhotoItem>): Int =
        photos.sumOf { dataUrlBytes(it) }

    fun dataUrlBytes(photo: MaintenancePhotoItem): Int =
        photo.dataUrl.toByteArray(Charsets.UTF_8).size

    private fun firstText(vararg values: String?): String =
        values.firstOrNull { !it.isNullOrBlank() }?.trim().orEmpty()

    /**
     * Matching is case-insensitive after trimming, so " OK " counts as done and any other text
     * counts as not done.
     */
    private fun indicatesDone(value: String): Boolean =
        value.trim().lowercase() in setOf("done", "valid", "ok", "oui", "yes", "true", "1")

    private fun formatOffsetDateTime(instant: Instant, zoneId: ZoneId): String =
        instant.atZone(zoneId)
            .toOffsetDateTime()
            .truncatedTo(ChronoUnit.SECONDS)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    /**
     * Parsers are tried from most to least explicit: an offset or zoned text, then an instant,
     * then a local text read in zoneId. Text that none of them accepts is replaced by the fallback
     * instant, and the original text is dropped.
     */
    private fun normalizeDateTimeWithOffset(
        rawValue: String,
        fallbackInstant: Instant,
        zoneId: ZoneId,
    ): String {
        val value = rawValue.trim()
        if (value.isBlank()) return formatOffsetDateTime(fallbackInstant, zoneId)

        // An offset that is present in the text is kept as written. It is not converted to zoneId.
        parseOffsetDateTime(value)?.let {
            return it.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }

        parseInstant(value)?.let {
            return formatOffsetDateTime(it, zoneId)
        }

        parseLocalDateTime(value)?.let {
            return it.atZone(zoneId).toOffsetDateTime().truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        }

        return formatOffsetDateTime(fallbackInstant, zoneId)
    }

    /**
     * The zoned parser also accepts a bracketed region id after the offset and reduces it to that
     * offset.
     */
    private fun parseOffsetDateTime(value: String): OffsetDateTime? =
        runCatching { OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME) }
            .getOrNull()
            ?: runCatching { ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME).toOffsetDateTime() }
                .getOrNull()

    private fun parseInstant(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()

    /**
     * ISO_LOCAL_DATE_TIME already treats seconds as optional. The two custom patterns add the
     * minute-only T form and the form with a space separator.
     */
    private fun parseLocalDateTime(value: String): LocalDateTime? =
        runCatching { LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value, localDateTimeFormatter) }.getOrNull()
            ?: runCatching { LocalDateTime.parse(value, localDateTimeWithSpaceFormatter) }.getOrNull()

    /**
     * A positive id gives technician-work-order-42-report for id 42. Otherwise the number, or the
     * title when the number is blank, is used. If both are blank the result is
     * technician-work-order--report.
     */
    private fun stableLocalReportId(detail: TechnicianWorkOrderDetail): String {
        val stableId = detail.id.takeIf { it > 0 }
        if (stableId != null) return "technician-work-order-$stableId-report"
        val identifier = detail.number.ifBlank { detail.title }.trim()
        return "technician-work-order-$identifier-report"
    }

    /**
     * A blank type falls back to the trimmed kind, and then to article, so a line whose kind and
     * type are both blank ends with both set to article.
     */
    private fun MaintenanceMaterialLine.trimmedForWorkOrder(): MaintenanceMaterialLine =
        copy(
            kind = kind.trim().ifBlank { "article" },
            type = type.trim().ifBlank { kind.trim().ifBlank { "article" } },
            articleId = articleId.trim(),
            label = label.trim(),
            note = note.trim(),
        )
}
