/*
 * One-shot messages from the report view model to the screen: single and batch submission
 * outcomes, toast texts and an expired session.
 */
package com.solbevan.mobile.presentation.technician

sealed interface TechnicianMaintenanceReportUiEvent {
    data class SubmitSuccess(val message: String) : TechnicianMaintenanceReportUiEvent
    data class ToastMessage(val message: String) : TechnicianMaintenanceReportUiEvent
    data class BatchCompleted(
        val message: String,
        val hasFailures: Boolean
    ) : TechnicianMaintenanceReportUiEvent
    data object SessionExpired : TechnicianMaintenanceReportUiEvent
}
