/*
 * Sealed set of events for the technician maintenance screen: a toast message, a request to open a
 * report, or an expired session, so a `when` over them can be exhaustive.
 */
package com.solbevan.mobile.presentation.technician

sealed interface TechnicianMaintenanceUiEvent {
    data class ToastMessage(val message: String) : TechnicianMaintenanceUiEvent
    /**
     * Only the first four fields must be passed; the batch, template and history fields default to
     * an empty list, 0L or empty strings.
     */
    data class OpenReport(
        val installationId: Long,
        val source: String,
        val externalAccess: Boolean,
        val readOnly: Boolean,
        val batchInstallationIds: List<Long> = emptyList(),
        val templateInstallationId: Long = 0L,
        val historyEventId: String = "",
        val historyReportId: String = ""
    ) : TechnicianMaintenanceUiEvent
    data object SessionExpired : TechnicianMaintenanceUiEvent
}
