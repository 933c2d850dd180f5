/*
 * Per-sector counts of reports by kind, hours and installations, all defaulting to zero.
 */
package com.solbevan.mobile.domain.model

data class GlobalStatsSector(
    val sector: String,
    val reports: Int = 0,
    val maintenanceReports: Int = 0,
    val interventionReports: Int = 0,
    val workOrderReports: Int = 0,
    val reportHours: Double = 0.0,
    val installations: Int = 0
)
