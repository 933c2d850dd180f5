/*
 * One-off signals from the report sheet; session expiry is the only one.
 */
package com.solbevan.mobile.presentation.stats

sealed interface StatisticsReportSheetUiEvent {
    data object SessionExpired : StatisticsReportSheetUiEvent
}
