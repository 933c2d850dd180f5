/*
 * Closed set of leave requests screen events: a flash message with its severity, or one of three
 * signals with no payload.
 */
package com.solbevan.mobile.presentation.leave

sealed class LeaveRequestsUiEvent {
    data class FlashMessage(
        val message: String,
        val type: LeaveRequestsFlashType
    ) : LeaveRequestsUiEvent()

    data object SessionExpired : LeaveRequestsUiEvent()
    data object AccessDenied : LeaveRequestsUiEvent()
    data object PlanningRefreshRequested : LeaveRequestsUiEvent()
}
