/*
 * Records one installation's outcome in a batch, with its report and, if present, the
 * installation.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceBatchResultEntry(
    val installationId: Long = 0L,
    val success: Boolean = false,
    val message: String = "",
    val report: MaintenanceSubmittedReport = MaintenanceSubmittedReport(),
    val installation: MaintenanceInstallation? = null,
)
