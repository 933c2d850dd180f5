package com.solbevan.mobile.presentation.technician

/**
 * One-shot events of the work-order screen: the session ended (back to login) or a message to
 * show as a toast.
 */
sealed interface TechnicianWorkOrderUiEvent {
    data object SessionExpired : TechnicianWorkOrderUiEvent
    data class ToastMessage(val message: String) : TechnicianWorkOrderUiEvent
}
