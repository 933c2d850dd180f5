/*
 * Carries one sector's figures from the global analytics JSON, with Moshi mapping each key onto
 * the same-named field.
 */
package com.solbevan.mobile.data.remote.globalstats

import com.squareup.moshi.Json

/**
 * Every field defaults to null, so callers must not read a missing count as zero.
 */
data class GlobalAnalyticsSectorDto(
    @Json(name = "sector")
    val sector: String? = null,
    @Json(name = "reports")
    val reports: Int? = null,
    @Json(name = "maintenanceReports")
    val maintenanceReports: Int? = null,
    @Json(name = "interventionReports")
    val interventionReports: Int? = null,
    @Json(name = "workOrderReports")
    val workOrderReports: Int? = null,
    @Json(name = "reportHours")
    val reportHours: Double? = null,
    @Json(name = "installations")
    val installations: Int? = null
)
