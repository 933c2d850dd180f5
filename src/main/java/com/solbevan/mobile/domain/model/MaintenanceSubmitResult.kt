/*
 * Bundles a submit's message, a nullable installation and the submitted report with whether the
 * submission was queued locally and under which localQueueId; the report defaults to an empty
 * MaintenanceSubmittedReport.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceSubmitResult(
    val message: String = "",
    val installation: MaintenanceInstallation? = null,
    val report: MaintenanceSubmittedReport = MaintenanceSubmittedReport(),
    val queuedLocally: Boolean = false,
    val localQueueId: Long = 0,
)
