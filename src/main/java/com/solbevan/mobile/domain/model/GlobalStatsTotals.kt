/*
 * Overall report, signal and installation counts plus labor hours, each defaulting to zero.
 */
package com.solbevan.mobile.domain.model

data class GlobalStatsTotals(
    val reports: Int = 0,
    val interventionReports: Int = 0,
    val failureSignals: Int = 0,
    val installations: Int = 0,
    val totalLaborHours: Double = 0.0
)
