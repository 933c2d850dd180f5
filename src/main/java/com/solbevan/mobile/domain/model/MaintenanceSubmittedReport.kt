/*
 * Wraps only a report number that defaults to empty, which lets MaintenanceSubmitResult build a
 * default report.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceSubmittedReport(
    val reportNumber: String = "",
)
