/*
 * SessionExpired is the only event and carries no data.
 */
package com.solbevan.mobile.presentation.stats

sealed interface StatisticsLaborDetailsUiEvent {
    data object SessionExpired : StatisticsLaborDetailsUiEvent
}
