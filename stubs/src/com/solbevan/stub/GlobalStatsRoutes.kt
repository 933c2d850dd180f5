/*
 * Part of the backend stand-in (see StubBackend.kt): the company-wide analytics that
 * GlobalStatsApiService reads. A user with adminAccess.globalStats gets, for a year range, the
 * seeded reports (statisticsReports) counted per year, month or ISO week, per sector and per
 * failure category. Results are kept per range and granularity, as the backend's own cache does;
 * refresh=true computes them again. Only an answer from that cache carries a cache line.
 */
package com.solbevan.stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.IsoFields
import java.time.temporal.TemporalAdjusters

private val granularities = listOf("year", "month", "week")

fun StubBackend.globalStatsRoutes() {
    val reports = seed.getJSONArray("statisticsReports").objects()
    val computed = mutableMapOf<String, Pair<String, JSONObject>>()

    /** Start of the period of [date]: 1 January, the first of the month or the ISO week's Monday. */
    fun periodStart(date: LocalDate, granularity: String): LocalDate = when (granularity) {
        "year" -> date.withDayOfYear(1)
        "month" -> date.withDayOfMonth(1)
        else -> date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
    }

    fun next(start: LocalDate, granularity: String): LocalDate = when (granularity) {
        "year" -> start.plusYears(1)
        "month" -> start.plusMonths(1)
        else -> start.plusWeeks(1)
    }

    fun key(start: LocalDate, granularity: String): Pair<String, String> = when (granularity) {
        "year" -> "${start.year}" to "${start.year}"
        "month" -> "%d-%02d".format(start.year, start.monthValue) to "%02d/%d".format(start.monthValue, start.year)
        else -> {
            val week = start.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
            val weekYear = start.get(IsoFields.WEEK_BASED_YEAR)
            "%d-W%02d".format(weekYear, week) to "S%02d %d".format(week, weekYear)
        }
    }

    /** Counts of [list] as the period, yearly and totals objects carry them. */
    fun counts(list: List<JSONObject>): JSONObject = JSONObject()
        .put("reports", list.size)
        .put("interventionReports", list.count { it.getString("reportType") == "intervention" })
        .put("failureSignals", list.count { it.has("failureCategory") })
        .put("installations", list.map { it.getLong("installationId") }.distinct().size)
        .put("totalLaborHours", list.sumOf(::reportHours))

    fun periods(inRange: List<JSONObject>, fromYear: Int, toYear: Int, granularity: String): JSONArray {
        val byStart = inRange.groupBy { periodStart(LocalDate.parse(it.getString("reportDate")), granularity) }
        val end = LocalDate.of(toYear + 1, 1, 1)
        var start = periodStart(LocalDate.of(fromYear, 1, 1), granularity)
        val out = JSONArray()
        while (start.isBefore(end)) {
            val (periodKey, label) = key(start, granularity)
            out.put(
                counts(byStart[start].orEmpty())
                    .put("periodKey", periodKey)
                    .put("label", label)
                    .put("granularity", granularity)
                    .put("startIso", start.toString())
                    .put("endIso", next(start, granularity).minusDays(1).toString())
            )
            start = next(start, granularity)
        }
        return out
    }

    fun compute(fromYear: Int, toYear: Int, granularity: String): JSONObject {
        val inRange = reports.filter { reportYear(it) in fromYear..toYear }
        val sectors = inRange.groupBy { it.getString("sector") }.map { (sector, list) ->
            JSONObject()
                .put("sector", sector)
                .put("reports", list.size)
                .put("maintenanceReports", list.count { it.getString("reportType") == "maintenance" })
                .put("interventionReports", list.count { it.getString("reportType") == "intervention" })
                .put("workOrderReports", list.count { it.getString("reportType") == "workOrder" })
                .put("reportHours", list.sumOf(::reportHours))
                .put("installations", list.map { it.getLong("installationId") }.distinct().size)
        }
        val failures = inRange.filter { it.has("failureCategory") }.groupBy { it.getString("failureCategory") }
            .map { (category, list) ->
                JSONObject().put("category", category).put("label", list.first().optString("failureLabel")).put("count", list.size)
            }
        return JSONObject()
            .put("generatedAt", Instant.now().toString())
            .put("yearsAvailable", JSONArray(reports.map(::reportYear).distinct().sorted()))
            .put("fromYear", fromYear)
            .put("toYear", toYear)
            .put("periodGranularity", granularity)
            .put("periods", periods(inRange, fromYear, toYear, granularity))
            .put("yearly", periods(inRange, fromYear, toYear, "year"))
            .put("totals", counts(inRange))
            .put("sectors", JSONArray(sectors))
            .put("failures", JSONArray(failures))
            .put("supportedGranularities", JSONArray(granularities))
    }

    route("GET", "/api/stats/global-analytics") { call ->
        requireRight(call, "globalStats")
        val fromYear = call.query["fromYear"]?.toIntOrNull() ?: throw StubBackend.Reply(400, JSONObject().put("message", "fromYear manquant"))
        val toYear = (call.query["toYear"]?.toIntOrNull() ?: fromYear).coerceAtLeast(fromYear)
        val granularity = call.query["granularity"].orEmpty().lowercase().takeIf { it in granularities } ?: "year"
        val cacheKey = "$fromYear:$toYear:$granularity"
        val cached = computed[cacheKey]
        if (cached == null || call.query["refresh"] == "true") {
            val result = compute(fromYear, toYear, granularity)
            computed[cacheKey] = result.getString("generatedAt") to result
            JSONObject(result.toString()).put("cache", "")
        } else {
            JSONObject(cached.second.toString()).put("cache", "Cache serveur du ${cached.first}")
        }
    }
}
