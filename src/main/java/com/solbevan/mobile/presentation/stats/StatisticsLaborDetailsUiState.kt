/*
 * Starts in loading with no error, empty message or details, so callers must set isLoading false
 * themselves.
 */
package com.solbevan.mobile.presentation.stats

import com.solbevan.mobile.domain.model.StatisticsLaborDetails

data class StatisticsLaborDetailsUiState(
    val isLoading: Boolean = true,
    val errorMessage: String? = null,
    val emptyMessage: String? = null,
    val details: StatisticsLaborDetails? = null
)
