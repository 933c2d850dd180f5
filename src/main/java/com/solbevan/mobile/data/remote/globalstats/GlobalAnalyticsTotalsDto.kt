/*
 * Carries the overall totals from the global analytics JSON; every field is nullable with a null
 * default, so callers must handle absent figures.
 */
package com.solbevan.mobile.data.remote.globalstats

import com.squareup.moshi.Json

data class GlobalAnalyticsTotalsDto(
    @Json(name = "reports")
    val reports: Int? = null,
    @Json(name = "interventionReports")
    val interventionReports: Int? = null,
    @Json(name = "failureSignals")
    val failureSignals: Int? = null,
    @Json(name = "installations")
    val installations: Int? = null,
    @Json(name = "totalLaborHours")
    val totalLaborHours: Double? = null
)
