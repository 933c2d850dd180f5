package com.solbevan.mobile.presentation.technician

/**
 * One-off events from TechnicianSafetyStudyViewModel: the session ended, or a message to show once.
 */
sealed interface TechnicianSafetyStudyUiEvent {
    data object SessionExpired : TechnicianSafetyStudyUiEvent
    data class ToastMessage(val message: String) : TechnicianSafetyStudyUiEvent
}
