package com.solbevan.mobile.presentation.technician

/**
 * One-off events from TechnicianReminderViewModel: the session ended, or a message to show once.
 */
sealed interface TechnicianReminderUiEvent {
    data object SessionExpired : TechnicianReminderUiEvent
    data class ToastMessage(val message: String) : TechnicianReminderUiEvent
}
