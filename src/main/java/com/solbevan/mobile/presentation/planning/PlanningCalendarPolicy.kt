/*
 * Turns a calendar mode and focus date into a time window in epoch milliseconds, then builds the
 * header segments and the per-row event lanes for that window. Callers get a PlanningWindow from
 * computeWindow and pass it to buildHeaderSegments and buildRows, both of which return an empty
 * list when the window is not valid. buildRows groups events into rows matched through
 * normalizeKey, clips each event to the window, and spreads overlapping events of one row over
 * separate lanes. Each header segment's weight is its length in minutes, so segment widths can
 * follow duration. Date arithmetic defaults to defaultZone, and labels use French formatting.
 */
package com.solbevan.mobile.presentation.planning

import com.solbevan.mobile.domain.model.PlanningCalendarEvent
import com.solbevan.mobile.domain.model.PlanningCalendarRow
import java.text.Normalizer
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

object PlanningCalendarPolicy {
    /**
     * Half-open range: an instant equal to endTs is outside, which is why each computed end is the
     * next period's first midnight.
     */
    data class PlanningWindow(
        val startTs: Long,
        val endTs: Long,
    ) {
        /**
         * A window whose end equals or precedes its start makes both builders return an empty
         * list.
         */
        val isValid: Boolean
            get() = endTs > startTs
    }

    /**
     * Shared row for events whose rowKey and rowLabel are both blank after normalizing.
     */
    private const val UNASSIGNED_ROW_KEY = "row-unassigned"
    private const val UNASSIGNED_ROW_LABEL = "Non attribue"

    /**
     * Used whenever a caller leaves zoneId out.
     */
    val defaultZone: ZoneId = ZoneId.of("Europe/Zurich")
    private val dailyTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)
    private val weekDayFormatter = DateTimeFormatter.ofPattern("EEE dd", Locale.FRANCE)
    private val monthFormatter = DateTimeFormatter.ofPattern("MMM", Locale.FRANCE)

    fun computeWindow(
        mode: PlanningCalendarMode,
        focusDate: LocalDate,
        exportedFromTs: Long?,
        exportedToTs: Long?,
        zoneId: ZoneId = defaultZone,
    ): PlanningWindow {
        return when (mode) {
            PlanningCalendarMode.DAILY -> {
                // Runs from local midnight to the next local midnight, so a daylight-saving change
                // day spans 23 or 25 hours, not 24.
                val start = focusDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
                val end = focusDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
                PlanningWindow(start, end)
            }

            PlanningCalendarMode.WEEKLY -> {
                // A Sunday focus moves back six days to its Monday, and a Monday stays put.
                val start = focusDate.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                val startTs = start.atStartOfDay(zoneId).toInstant().toEpochMilli()
                val endTs = start.plusDays(7).atStartOfDay(zoneId).toInstant().toEpochMilli()
                PlanningWindow(startTs, endTs)
            }

            PlanningCalendarMode.MONTHLY -> {
                val start = focusDate.withDayOfMonth(1)
                val startTs = start.atStartOfDay(zoneId).toInstant().toEpochMilli()
                val endTs = start.plusMonths(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
                PlanningWindow(startTs, endTs)
            }

            PlanningCalendarMode.ANNUAL -> {
                // A null bound becomes 0, which fails the check below, so a missing bound falls
                // back to the focus date's calendar year.
                val exportedFrom = exportedFromTs ?: 0L
                val exportedTo = exportedToTs ?: 0L
                if (exportedFrom > 0L && exportedTo > exportedFrom) {
                    // Both bounds snap to whole local days: a range from 10:00 on one day to 15:00
                    // two days later becomes three full days.
                    val startDate = Instant.ofEpochMilli(exportedFrom).atZone(zoneId).toLocalDate()
                    val endDate = Instant.ofEpochMilli(exportedTo).atZone(zoneId).toLocalDate()
                    PlanningWindow(
                        startTs = startDate.atStartOfDay(zoneId).toInstant().toEpochMilli(),
                        endTs = endDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli(),
                    )
                } else {
                    val start = focusDate.withDayOfYear(1)
                    val startTs = start.atStartOfDay(zoneId).toInstant().toEpochMilli()
                    val endTs = start.plusYears(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
                    PlanningWindow(startTs, endTs)
                }
            }
        }
    }

    fun buildHeaderSegments(
        mode: PlanningCalendarMode,
        window: PlanningWindow,
        zoneId: ZoneId = defaultZone,
    ): List<PlanningHeaderSegmentUi> {
        if (!window.isValid) return emptyList()
        return when (mode) {
            PlanningCalendarMode.DAILY -> buildDailySegments(window, zoneId)
            PlanningCalendarMode.WEEKLY -> buildWeeklySegments(window, zoneId)
            PlanningCalendarMode.MONTHLY -> buildMonthlySegments(window, zoneId)
            PlanningCalendarMode.ANNUAL -> buildAnnualSegments(window, zoneId)
        }
    }

    fun buildRows(
        sourceRows: List<PlanningCalendarRow>,
        sourceEvents: List<PlanningCalendarEvent>,
        mode: PlanningCalendarMode,
        window: PlanningWindow,
        zoneId: ZoneId = defaultZone,
    ): List<PlanningRowUi> {
        if (!window.isValid) return emptyList()

        // Insertion order is kept, so output rows follow sourceRows first, then the order in which
        // events create new rows.
        val rowsByKey = linkedMapOf<String, MutableRow>()

        // The map key is the normalized key, else the normalized label, else "row-$index". The
        // stored row keeps the raw key, and the first row to claim a map key wins.
        sourceRows.forEachIndexed { index, row ->
            val key = normalizeKey(row.key).ifBlank { normalizeKey(row.label) }.ifBlank { "row-$index" }
            if (!rowsByKey.containsKey(key)) {
                rowsByKey[key] = MutableRow(
                    key = row.key.ifBlank { "row-$index" },
                    label = row.label.ifBlank { row.key.ifBlank { "Ressource ${index + 1}" } },
                    backgroundColor = row.backgroundColor,
                    textColor = row.textColor,
                )
            }
        }

        sourceEvents.forEachIndexed { eventIndex, event ->
            if (!event.intersectsWindow(window)) return@forEachIndexed
            // Clips the event to the window so lanes and widths never extend past it.
            val normalizedStart = maxOf(event.startTs, window.startTs)
            val normalizedEnd = minOf(event.endTs, window.endTs)
            if (normalizedEnd <= normalizedStart) return@forEachIndexed

            // Normalized so that " Équipe " and "equipe" find the same row.
            val key = normalizeKey(event.rowKey)
            val label = normalizeKey(event.rowLabel)
            // Prefer an existing row matched by key, then by label, before creating a new one.
            val lookupKey = when {
                key.isNotBlank() && rowsByKey.containsKey(key) -> key
                // This only finds rows whose map key is that label, meaning source rows with a
                // blank key or rows created earlier from a label.
                label.isNotBlank() && rowsByKey.containsKey(label) -> label
                key.isNotBlank() -> key
                label.isNotBlank() -> label
                else -> UNASSIGNED_ROW_KEY
            }
            // Built once per lookup key, and later events with the same key join it. Its display
            // key falls back to the raw label, the unassigned key, or "row-N" from the current map
            // size. Its colours stay blank.
            val row = rowsByKey.getOrPut(lookupKey) {
                MutableRow(
                    key = event.rowKey.ifBlank { if (label.isNotBlank()) event.rowLabel else if (lookupKey == UNASSIGNED_ROW_KEY) UNASSIGNED_ROW_KEY else "row-${rowsByKey.size + 1}" },
                    label = event.rowLabel.ifBlank { if (lookupKey == UNASSIGNED_ROW_KEY) UNASSIGNED_ROW_LABEL else "Ressource" },
                    backgroundColor = "",
                    textColor = "",
                )
            }
            row.events += MutableEvent(
                id = event.id.ifBlank { "event-$eventIndex" },
                label = buildEventLabel(mode, normalizedStart, event.label, zoneId),
                startTs = normalizedStart,
                endTs = normalizedEnd,
                isUnavailability = event.isUnavailability,
                isAssignment = event.isAssignment,
                backgroundColor = event.backgroundColor,
                textColor = event.textColor,
            )
        }

        // Lanes are computed separately for each row.
        return rowsByKey.values.map { row ->
            val sortedEvents = row.events.sortedWith(compareBy<MutableEvent> { it.startTs }.thenBy { it.endTs })
            // Place each event in the first lane whose last event has already ended.
            val laneLastEnd = mutableListOf<Long>()
            // Greedy lane pass, which relies on the start-then-end sort. Events 9-11, 10-12 and
            // 11-13 go to lanes 0, 1 and 0, because 11 >= 11 reuses lane 0, and the row gets
            // laneCount 2.
            sortedEvents.forEach { event ->
                val lane = laneLastEnd.indexOfFirst { lastEnd -> event.startTs >= lastEnd }
                if (lane >= 0) {
                    event.lane = lane
                    laneLastEnd[lane] = event.endTs
                } else {
                    // No lane is free yet, so a new one is opened at the end.
                    event.lane = laneLastEnd.size
                    laneLastEnd += event.endTs
                }
            }
            // laneCount is at least 1, so a row without events still gets one lane.
            PlanningRowUi(
                key = row.key,
                label = row.label,
                backgroundColor = row.backgroundColor,
                textColor = row.textColor,
                events = sortedEvents.map {
                    PlanningEventUi(
                        id = it.id,
                        label = it.label,
                        startTs = it.startTs,
                        endTs = it.endTs,
                        lane = it.lane,
                        isUnavailability = it.isUnavailability,
                        isAssignment = it.isAssignment,
                        backgroundColor = it.backgroundColor,
                        textColor = it.textColor,
                    )
                },
                laneCount = maxOf(1, laneLastEnd.size),
            )
        }
    }

    /**
     * Cuts the window into four-hour slices, and minOf shortens the last one. A 24-hour day yields
     * six segments of weight 240. Stepping is in absolute milliseconds, so on a daylight-saving
     * day the labels show whatever local time each instant falls on.
     */
    private fun buildDailySegments(window: PlanningWindow, zoneId: ZoneId): List<PlanningHeaderSegmentUi> {
        val segments = mutableListOf<PlanningHeaderSegmentUi>()
        var cursor = window.startTs
        while (cursor < window.endTs) {
            val next = minOf(window.endTs, cursor + (4 * 3_600_000L))
            segments += PlanningHeaderSegmentUi(
                label = Instant.ofEpochMilli(cursor).atZone(zoneId).format(dailyTimeFormatter),
                weight = cursor.weightForRange(next),
                startTs = cursor,
                endTs = next,
            )
            cursor = next
        }
        return segments
    }

    /**
     * One segment per local day, labelled like "lun. 03". plusDays keeps the local time of day, so
     * a daylight-saving day gets a weight of 1380 or 1500 minutes.
     */
    private fun buildWeeklySegments(window: PlanningWindow, zoneId: ZoneId): List<PlanningHeaderSegmentUi> {
        val segments = mutableListOf<PlanningHeaderSegmentUi>()
        var cursor = Instant.ofEpochMilli(window.startTs).atZone(zoneId)
        while (cursor.toInstant().toEpochMilli() < window.endTs) {
            val next = cursor.plusDays(1)
            val startTs = maxOf(window.startTs, cursor.toInstant().toEpochMilli())
            val endTs = minOf(window.endTs, next.toInstant().toEpochMilli())
            if (endTs > startTs) {
                segments += PlanningHeaderSegmentUi(
                    label = cursor.format(weekDayFormatter),
                    weight = startTs.weightForRange(endTs),
                    startTs = startTs,
                    endTs = endTs,
                )
            }
            cursor = next
        }
        return segments
    }

    /**
     * Same daily stepping as the weekly view, labelled only with the day-of-month number.
     */
    private fun buildMonthlySegments(window: PlanningWindow, zoneId: ZoneId): List<PlanningHeaderSegmentUi> {
        val segments = mutableListOf<PlanningHeaderSegmentUi>()
        var cursor = Instant.ofEpochMilli(window.startTs).atZone(zoneId)
        while (cursor.toInstant().toEpochMilli() < window.endTs) {
            val next = cursor.plusDays(1)
            val startTs = maxOf(window.startTs, cursor.toInstant().toEpochMilli())
            val endTs = minOf(window.endTs, next.toInstant().toEpochMilli())
            if (endTs > startTs) {
                segments += PlanningHeaderSegmentUi(
                    label = cursor.dayOfMonth.toString(),
                    weight = startTs.weightForRange(endTs),
                    startTs = startTs,
                    endTs = endTs,
                )
            }
            cursor = next
        }
        return segments
    }

    private fun buildAnnualSegments(window: PlanningWindow, zoneId: ZoneId): List<PlanningHeaderSegmentUi> {
        val segments = mutableListOf<PlanningHeaderSegmentUi>()
        // The cursor starts at the first of the month that contains the window start, so an
        // exported window beginning on the 15th gets a first segment clipped by maxOf to the 15th
        // through the month's end, under that month's label.
        var cursor = Instant.ofEpochMilli(window.startTs)
            .atZone(zoneId)
            .withDayOfMonth(1)
            .toLocalDate()
            .atStartOfDay(zoneId)
        while (cursor.toInstant().toEpochMilli() < window.endTs) {
            val next = cursor.plusMonths(1)
            val startTs = maxOf(window.startTs, cursor.toInstant().toEpochMilli())
            val endTs = minOf(window.endTs, next.toInstant().toEpochMilli())
            if (endTs > startTs) {
                segments += PlanningHeaderSegmentUi(
                    label = cursor.format(monthFormatter),
                    weight = startTs.weightForRange(endTs),
                    startTs = startTs,
                    endTs = endTs,
                )
            }
            cursor = next
        }
        return segments
    }

    /**
     * Only DAILY labels get the start time as a prefix, for example "09:30 Réunion", and a blank
     * name becomes "Evenement". The time comes from the clipped start, so an event that began the
     * day before shows 00:00.
     */
    private fun buildEventLabel(
        mode: PlanningCalendarMode,
        startTs: Long,
        baseLabel: String,
        zoneId: ZoneId,
    ): String {
        val normalizedName = baseLabel.trim().ifBlank { "Evenement" }
        if (mode != PlanningCalendarMode.DAILY) return normalizedName
        val hour = Instant.ofEpochMilli(startTs).atZone(zoneId).format(dailyTimeFormatter)
        return "$hour $normalizedName"
    }

    private fun PlanningCalendarEvent.intersectsWindow(window: PlanningWindow): Boolean {
        // Rejects events with a non-positive start or no positive duration, then applies a
        // half-open overlap test, so an event ending exactly at window.startTs is excluded.
        return startTs > 0L && endTs > startTs && endTs > window.startTs && startTs < window.endTs
    }

    private fun Long.weightForRange(endExclusive: Long): Float {
        // Converts milliseconds to minutes, treating the span as at least 1 ms. A four-hour span
        // of 14,400,000 ms gives 240f.
        val durationMinutes = ((endExclusive - this).coerceAtLeast(1L) / 60_000f)
        return if (durationMinutes.isFinite() && durationMinutes > 0f) durationMinutes else 1f
    }

    /**
     * Trims and lowercases with Locale.ROOT, then decomposes with NFD and strips combining marks,
     * so " Zoë " becomes "zoe". Blank input returns an empty string, which callers treat as "no
     * key".
     */
    fun normalizeKey(value: String): String {
        val lower = value.trim().lowercase(Locale.ROOT)
        if (lower.isBlank()) return ""
        val noDiacritics = Normalizer
            .normalize(lower, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
        return noDiacritics
    }

    /**
     * Accumulator for one output row, and buildRows appends to its events list while reading the
     * events.
     */
    private data class MutableRow(
        val key: String,
        val label: String,
        val backgroundColor: String,
        val textColor: String,
        val events: MutableList<MutableEvent> = mutableListOf(),
    )

    /**
     * lane stays 0 until the lane pass in buildRows assigns it.
     */
    private data class MutableEvent(
        val id: String,
        val label: String,
        val startTs: Long,
        val endTs: Long,
        val isUnavailability: Boolean,
        val isAssignment: Boolean,
        val backgroundColor: String,
        val textColor: String,
        var lane: Int = 0,
    )
}
