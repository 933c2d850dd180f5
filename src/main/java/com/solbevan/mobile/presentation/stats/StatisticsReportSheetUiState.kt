/*
 * Holds the report sheet screen's state; it starts out loading, with no messages and no sheet.
 */
package com.solbevan.mobile.presentation.stats

import com.solbevan.mobile.domain.model.StatisticsReportSheet

data class StatisticsReportSheetUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val emptyMessage: String? = null,
    val sheet: StatisticsReportSheet? = null
)
