/*
 * Defines the one-off events the maintenance screen reacts to: a message, an expired session or
 * forbidden access.
 */
package com.solbevan.mobile.presentation.maintenance

sealed class MaintenanceUiEvent {
    data class ToastMessage(val message: String) : MaintenanceUiEvent()
    data object SessionExpired : MaintenanceUiEvent()
    data object Forbidden : MaintenanceUiEvent()
}
