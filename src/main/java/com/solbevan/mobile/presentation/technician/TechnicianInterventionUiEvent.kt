/*
 * Events the technician intervention UI reacts to: a toast message, navigating home, or session
 * expiry.
 */
package com.solbevan.mobile.presentation.technician

sealed interface TechnicianInterventionUiEvent {
    data class ToastMessage(val message: String) : TechnicianInterventionUiEvent
    data object NavigateHome : TechnicianInterventionUiEvent
    data object SessionExpired : TechnicianInterventionUiEvent
}
