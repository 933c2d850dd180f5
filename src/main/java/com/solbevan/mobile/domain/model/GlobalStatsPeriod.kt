/*
 * Statistics for one period at a given granularity: ISO bounds, counts of reports, failure signals
 * and installations, and labor hours.
 */
package com.solbevan.mobile.domain.model

data class GlobalStatsPeriod(
    val periodKey: String,
    val label: String,
    val granularity: GlobalStatsGranularity,
    val startIso: String = "",
    val endIso: String = "",
    val reports: Int = 0,
    val interventionReports: Int = 0,
    val failureSignals: Int = 0,
    val installations: Int = 0,
    val totalLaborHours: Double = 0.0,
)
