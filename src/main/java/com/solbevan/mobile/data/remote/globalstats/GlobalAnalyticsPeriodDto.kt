/*
 * Moshi decodes one reporting period into this record, which pairs an identifying key, label and
 * granularity with the time span's bounds and its tallies.
 */
package com.solbevan.mobile.data.remote.globalstats

import com.squareup.moshi.Json

/**
 * Bounds are kept as unparsed strings, and every counter is nullable, so callers must read null as
 * missing, not zero.
 */
data class GlobalAnalyticsPeriodDto(
    @Json(name = "periodKey") val periodKey: String? = null,
    @Json(name = "label") val label: String? = null,
    @Json(name = "granularity") val granularity: String? = null,
    @Json(name = "startIso") val startIso: String? = null,
    @Json(name = "endIso") val endIso: String? = null,
    @Json(name = "reports") val reports: Int? = null,
    @Json(name = "interventionReports") val interventionReports: Int? = null,
    @Json(name = "failureSignals") val failureSignals: Int? = null,
    @Json(name = "installations") val installations: Int? = null,
    @Json(name = "totalLaborHours") val totalLaborHours: Double? = null,
)
