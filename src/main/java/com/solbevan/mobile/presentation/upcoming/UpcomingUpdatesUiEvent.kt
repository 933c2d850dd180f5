package com.solbevan.mobile.presentation.upcoming

/**
 * One-off messages from UpcomingUpdatesViewModel, shown once by the screen.
 */
sealed interface UpcomingUpdatesUiEvent {
    data class ToastMessage(val message: String) : UpcomingUpdatesUiEvent
}
