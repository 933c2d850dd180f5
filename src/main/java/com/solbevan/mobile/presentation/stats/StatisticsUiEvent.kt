/*
 * One-shot statistics screen events: session expiry, a toast text, or opening details for a
 * folder, technician, year and hour category.
 */
package com.solbevan.mobile.presentation.stats

sealed interface StatisticsUiEvent {
    data object SessionExpired : StatisticsUiEvent
    data class ToastMessage(val message: String) : StatisticsUiEvent
    data class OpenDetails(
        val folder: String,
        val technician: String,
        val year: Int,
        val category: StatisticsHourCategory
    ) : StatisticsUiEvent
}
