/*
 * Holds the rules for an isolated technician report. It builds a draft whose date and start time
 * are taken in a fixed zone, validates that draft, and turns it into a submit payload with trimmed
 * fields and defaults. Callers are expected to call validateBeforeSubmit before
 * buildSubmitPayload, since the payload builder does not check anything itself. A material line
 * can be built only from an article that matches the option list exactly. Photo limits are checked
 * as each photo is added and again at validation. History is sorted by report date, then creation
 * time, then id.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionArticleOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedMaterialKind
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportHistoryItem
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitPayload
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

object TechnicianIsolatedReportLogic {
  const val MAX_PHOTOS = 4
  /**
   * 358400 is 350 × 1024, so the error message shows 350 KB.
   */
  const val MAX_PHOTO_DATA_URL_BYTES = 358400
  /**
   * 921600 is 900 × 1024, so the error message shows 900 KB.
   */
  const val MAX_TOTAL_PHOTO_DATA_URL_BYTES = 921600

  private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
  private val dateFormatter = DateTimeFormatter.ISO_LOCAL_DATE
  /**
   * Only these values pass validation, compared after trimming. The initial draft and the payload
   * fallback both use "1".
   */
  private val signatureStatusValues = setOf("0", "1", "2", "3", "4", "5")

  /**
   * Used for the draft's date and start time, for the work end time, and for ranking history
   * timestamps that carry no offset.
   */
  val REPORT_ZONE_ID: ZoneId = ZoneId.of("Europe/Zurich")

  fun buildInitialDraft(
    installation: InstallationListItem,
    technicianName: String,
    now: Instant = Instant.now(),
    zoneId: ZoneId = REPORT_ZONE_ID,
  ): TechnicianIsolatedReportDraft {
    // Seconds are dropped from the start time, so a local time of 08:05:59 becomes "08:05".
    val zoned = now.atZone(zoneId)
    return TechnicianIsolatedReportDraft(
      installation = installation,
      technicianName = technicianName,
      reportDate = zoned.toLocalDate().format(dateFormatter),
      workStart = zoned.toLocalTime().truncatedTo(ChronoUnit.MINUTES).format(timeFormatter),
      travelStart = "",
      signatureStatus = "1",
      phoneCheck = "NR",
      signIncident = "1",
    )
  }

  /**
   * Runs the checks in order and returns the message of the first one that fails, or null when all
   * pass. A busy photo step blocks submission before any field is checked.
   */
  fun validateBeforeSubmit(draft: TechnicianIsolatedReportDraft, photoBusy: Boolean): String? {
    if (photoBusy) return "Attends la fin du traitement des photos avant de valider."
    // A missing installation counts as id 0 and is rejected.
    if ((draft.installation?.id ?: 0L) <= 0L) return "Installation invalide."
    if (!isValidDate(draft.reportDate)) return "Date du rapport invalide."
    if (!isValidTime(draft.workStart)) return "Debut invalide."
    // The travel start is optional: a blank value passes, and only a filled value must be in HH:mm
    // format.
    if (draft.travelStart.isNotBlank() && !isValidTime(draft.travelStart)) return "Depart invalide."
    if (draft.summaryText.trim().isBlank()) return "Le resume / resolution est obligatoire."
    if (draft.signatureStatus.trim() !in signatureStatusValues) return "Etat signature invalide."
    // An empty materials list passes this check.
    if (draft.materials.any { it.quantity <= 0.0 }) return "Quantite materiel positive obligatoire."
    if (draft.photos.size > MAX_PHOTOS) return "Maximum $MAX_PHOTOS photos."
    // The total size is checked here as well as in canAddPhoto, so photos that reached the draft
    // some other way are still limited.
    if (totalPhotoDataUrlBytes(draft.photos) > MAX_TOTAL_PHOTO_DATA_URL_BYTES) {
      return "Photos trop volumineuses. Maximum environ ${MAX_TOTAL_PHOTO_DATA_URL_BYTES / 1024} KB au total."
    }
    return null
  }

  fun buildSubmitPayload(
    draft: TechnicianIsolatedReportDraft,
    finishedAt: Instant = Instant.now(),
    zoneId: ZoneId = REPORT_ZONE_ID,
  ): TechnicianIsolatedReportSubmitPayload {
    // The work end is not read from the draft. It is the time of finishedAt in the report zone,
    // cut to the minute.
    val workEnd = finishedAt.atZone(zoneId).toLocalTime()
      .truncatedTo(ChronoUnit.MINUTES)
      .format(timeFormatter)
    // If the installation is null, installationId falls back to 0. Only validateBeforeSubmit
    // rejects that value.
    return TechnicianIsolatedReportSubmitPayload(
      installationId = draft.installation?.id ?: 0L,
      externalAccess = true,
      "external_search",
      reportDate = draft.reportDate.trim(),
      workStart = draft.workStart.trim(),
      workEnd = workEnd,
      travelStart = draft.travelStart.trim(),
      summaryText = draft.summaryText.trim(),
      signerName = draft.signerName.trim(),
      signatureText = draft.signatureText.trim(),
      signatureStatus = draft.signatureStatus.trim().ifBlank { "1" },
      signIncident = draft.signIncident.trim().ifBlank { "1" },
      phoneCheck = draft.phoneCheck.trim().ifBlank { "NR" },
      materials = draft.materials.map { it.trimmedForSubmit() },
      photos = draft.photos,
    )
  }

  fun buildMaterialLine(
    kind: TechnicianIsolatedMaterialKind,
    query: String,
    quantityText: String,
    options: List<TechnicianInterventionArticleOption>,
    nowMs: Long = System.currentTimeMillis(),
  ): Result<MaintenanceMaterialLine> {
    val trimmedQuery = query.trim()
    if (trimmedQuery.isBlank()) return Result.failure(IllegalArgumentException("Libelle materiel obligatoire."))
    // A decimal comma is accepted, so "1,5" becomes 1.5. Zero, negative and unparsable input all
    // fail.
    val quantity = quantityText.trim().replace(',', '.').toDoubleOrNull()
    if (quantity == null || quantity <= 0.0) return Result.failure(IllegalArgumentException("Quantite materiel invalide."))
    // Free text that matches no option fails here, even when the quantity is valid.
    val article = findExactArticle(trimmedQuery, options)
      ?: return Result.failure(IllegalArgumentException("Selectionne un article exact."))
    // Uses the article's own type if it normalizes to article, labor or other; for example "Main
    // d'oeuvre" becomes "labor". Any other type falls back to the server kind of the chosen
    // material kind.
    val lineKind = article.type.toArticleLineKind(kind.serverKind)
    // The id comes from nowMs, so two lines built in the same millisecond share an id.
    return Result.success(
      MaintenanceMaterialLine(
        id = "material-$nowMs",
        kind = lineKind,
        type = article.type.trim().ifBlank { lineKind },
        articleId = article.articleId,
        label = article.label.ifBlank { article.articleId },
        quantity = quantity,
        note = "",
      ),
    )
  }

  fun findExactArticle(
    query: String,
    options: List<TechnicianInterventionArticleOption>,
  ): TechnicianInterventionArticleOption? {
    // Both sides are trimmed and lowercased, so " ab12 - cable " matches an option with articleId
    // "AB12" and label "Cable".
    val normalized = query.normalizeSearchToken()
    if (normalized.isBlank()) return null
    // The first matching option in list order wins, so a duplicate label further down the list is
    // never chosen.
    return options.firstOrNull { option ->
      listOf(
        option.articleId,
        option.label,
        option.displayLabel,
        "${option.articleId} - ${option.label}",
        "${option.articleId} | ${option.label}",
      ).any { it.normalizeSearchToken() == normalized }
    }
  }

  fun filterArticleOptions(
    query: String,
    options: List<TechnicianInterventionArticleOption>,
    limit: Int = 12,
  ): List<TechnicianInterventionArticleOption> {
    val needle = query.normalizeSearchToken()
    if (needle.isBlank()) return emptyList()
    // Matches on substrings and keeps the order of the options, returning at most limit results. A
    // blank query returns nothing rather than the full list.
    return options
      .filter { option ->
        option.articleId.normalizeSearchToken().contains(needle) ||
          option.label.normalizeSearchToken().contains(needle) ||
          option.displayLabel.normalizeSearchToken().contains(needle)
      }
      .take(limit)
  }

  fun sortHistory(items: List<TechnicianIsolatedReportHistoryItem>): List<TechnicianIsolatedReportHistoryItem> {
    // Dates that are blank or cannot be parsed rank as Long.MIN_VALUE, so those items sort last.
    return items.sortedWith(
      compareByDescending<TechnicianIsolatedReportHistoryItem> { parseDateRank(it.reportDate) }
        .thenByDescending { parseDateTimeRank(it.createdAt) }
        .thenByDescending { it.id },
    )
  }

  /**
   * Checks, in order, the photo count, the size of the new photo alone, and then the total size
   * including the new photo.
   */
  fun canAddPhoto(currentPhotos: List<MaintenancePhotoItem>, nextPhoto: MaintenancePhotoItem): String? {
    if (currentPhotos.size >= MAX_PHOTOS) return "Maximum $MAX_PHOTOS photos."
    if (TechnicianInterventionLogic.dataUrlBytes(nextPhoto) > MAX_PHOTO_DATA_URL_BYTES) {
      return "Photo trop volumineuse. Maximum environ ${MAX_PHOTO_DATA_URL_BYTES / 1024} KB."
    }
    if (totalPhotoDataUrlBytes(currentPhotos + nextPhoto) > MAX_TOTAL_PHOTO_DATA_URL_BYTES) {
      return "Photos trop volumineuses. Maximum environ ${MAX_TOTAL_PHOTO_DATA_URL_BYTES / 1024} KB au total."
    }
    return null
  }

  fun totalPhotoDataUrlBytes(photos: List<MaintenancePhotoItem>): Int {
    return TechnicianInterventionLogic.totalPhotoDataUrlBytes(photos)
  }

  fun isValidTime(value: String): Boolean {
    return runCatching { LocalTime.parse(value.trim(), timeFormatter) }.isSuccess
  }

  private fun isValidDate(value: String): Boolean {
    return runCatching { LocalDate.parse(value.trim(), dateFormatter) }.isSuccess
  }

  private fun MaintenanceMaterialLine.trimmedForSubmit(): MaintenanceMaterialLine {
    // A kind that does not normalize to article, labor or other becomes "article".
    val normalizedKind = kind.trim().toArticleLineKind("article")
    return copy(
      kind = normalizedKind,
      type = type.trim().ifBlank { normalizedKind },
      articleId = articleId.trim(),
      label = label.trim(),
      note = note.trim(),
    )
  }

  /**
   * Matching is by substring on the lowercased text, so any value containing "piquet" or "autre"
   * is mapped. Other values are returned trimmed and lowercased.
   */
  private fun String.normalizeServerKind(): String {
    val n = trim().lowercase()
    return when {
      n.contains("labor") || n.contains("main_d") || n.contains("main-d") ||
        n.contains("main d") || n.contains("oeuvre") || n.contains("piquet") -> "labor"
      n.contains("other") || n.contains("autre") -> "other"
      else -> n
    }
  }

  private fun String.toArticleLineKind(fallback: String): String {
    val normalized = normalizeServerKind()
    return if (normalized == "article" || normalized == "labor" || normalized == "other") normalized else fallback
  }

  private fun String.normalizeSearchToken(): String = trim().lowercase()

  /**
   * A timestamp with an offset or zone is converted to its local date in the report zone. Any
   * other value is ranked by its first ten characters as an ISO date, so a value in the form
   * yyyy-MM-dd HH:mm uses only its date part.
   */
  fun parseDateRank(value: String): Long {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return Long.MIN_VALUE
    parseInstant(trimmed)?.let { return it.atZone(REPORT_ZONE_ID).toLocalDate().toEpochDay() }
    return runCatching {
      LocalDate.parse(trimmed.take(10), DateTimeFormatter.ISO_LOCAL_DATE).toEpochDay()
    }.getOrDefault(Long.MIN_VALUE)
  }

  /**
   * Tries, in order: a timestamp with an offset or zone, an ISO local date-time, a date-time with
   * a space and seconds, and a plain date at the start of the day. Local forms are taken in the
   * report zone.
   */
  fun parseDateTimeRank(value: String): Long {
    val trimmed = value.trim()
    if (trimmed.isBlank()) return Long.MIN_VALUE
    parseInstant(trimmed)?.let { return it.epochSecond }
    // On success the return inside runCatching leaves the function. On a parse failure the
    // exception is caught and the next format is tried.
    runCatching {
      return LocalDateTime.parse(trimmed, DateTimeFormatter.ISO_LOCAL_DATE_TIME)
        .atZone(REPORT_ZONE_ID)
        .toEpochSecond()
    }
    runCatching {
      return LocalDateTime.parse(trimmed, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        .atZone(REPORT_ZONE_ID)
        .toEpochSecond()
    }
    return runCatching {
      LocalDate.parse(trimmed.take(10), DateTimeFormatter.ISO_LOCAL_DATE)
        .atStartOfDay(REPORT_ZONE_ID)
        .toEpochSecond()
    }.getOrDefault(Long.MIN_VALUE)
  }

  /**
   * Tries the three ISO forms in turn and returns null only when all of them fail.
   */
  private fun parseInstant(value: String): Instant? {
    return runCatching { Instant.parse(value) }.getOrNull()
      ?: runCatching { OffsetDateTime.parse(value, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant() }.getOrNull()
      ?: runCatching { ZonedDateTime.parse(value, DateTimeFormatter.ISO_ZONED_DATE_TIME).toInstant() }.getOrNull()
  }
}
