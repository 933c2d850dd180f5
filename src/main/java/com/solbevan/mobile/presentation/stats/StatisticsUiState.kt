/*
 * Holds the statistics screen's state for one selected year, which defaults to the current
 * calendar year.
 */
package com.solbevan.mobile.presentation.stats

import com.solbevan.mobile.domain.model.StatisticsDatabaseItem
import com.solbevan.mobile.domain.model.StatisticsOverview
import java.time.Year

/**
 * A new instance starts out loading, with no overview, no databases and no error or empty message,
 * until loaded data replaces these values.
 */
data class StatisticsUiState(
    val selectedYear: Int = Year.now().value,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val accessDenied: Boolean = false,
    val canManageBinsaExport: Boolean = false,
    val exportBinsaRunning: Boolean = false,
    val exportBinsaMessage: String = "",
    val isExportBinsaLaunching: Boolean = false,
    val errorMessage: String? = null,
    val emptyMessage: String? = null,
    val overview: StatisticsOverview? = null,
    val databases: List<StatisticsDatabaseItem> = emptyList(),
    val isUsingOfflineCache: Boolean = false,
)
