/*
 * One-off planning screen events: a toast message, an export download to open, or an expired
 * session.
 */
package com.solbevan.mobile.presentation.planning

sealed interface PlanningUiEvent {
    data class ToastMessage(val message: String) : PlanningUiEvent
    data class OpenExportDownload(val url: String, val fileName: String) : PlanningUiEvent
    data object SessionExpired : PlanningUiEvent
}
