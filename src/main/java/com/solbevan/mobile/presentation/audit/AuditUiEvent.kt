package com.solbevan.mobile.presentation.audit

/**
 * One-off events of the audit screen: the session ended, or a message to show briefly.
 */
sealed class AuditUiEvent {
    data object SessionExpired : AuditUiEvent()
    data class ToastMessage(val message: String) : AuditUiEvent()
}
