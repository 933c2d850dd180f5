package com.solbevan.mobile.presentation.technician

/**
 * One-shot events of the isolated-report screen: the session ended (back to login) or a message
 * to show as a toast.
 */
sealed interface TechnicianIsolatedReportUiEvent {
    data object SessionExpired : TechnicianIsolatedReportUiEvent
    data class ToastMessage(val message: String) : TechnicianIsolatedReportUiEvent
}
