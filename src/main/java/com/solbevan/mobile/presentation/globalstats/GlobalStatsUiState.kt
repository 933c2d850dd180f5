/*
 * Immutable screen state for the global statistics view, holding load and error flags, the loaded
 * data, year and granularity choices, series toggles, sort settings and already sorted periods.
 * Both default year bounds read the device calendar, raised to at least 2019.
 */
package com.solbevan.mobile.presentation.globalstats

import com.solbevan.mobile.domain.model.GlobalStatsData
import com.solbevan.mobile.domain.model.GlobalStatsGranularity
import com.solbevan.mobile.domain.model.GlobalStatsPeriod
import java.util.Calendar
import kotlin.ranges.coerceAtLeast

/**
 * Defaults describe a first load: loading is true, there is no data, all three series are shown,
 * and periods are sorted descending.
 */
data class GlobalStatsUiState(
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isForbidden: Boolean = false,
    val isEmpty: Boolean = false,
    val errorMessage: String? = null,
    val data: GlobalStatsData? = null,
    val yearsAvailable: List<Int> = defaultYears(),
    val selectedFromYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019),
    val selectedToYear: Int = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019),
    val selectedGranularity: GlobalStatsGranularity = GlobalStatsGranularity.YEAR,
    val supportedGranularities: List<GlobalStatsGranularity> = GlobalStatsGranularity.entries,
    val showReportsSeries: Boolean = true,
    val showInterventionsSeries: Boolean = true,
    val showInstallationsSeries: Boolean = true,
    val sortBy: GlobalStatsSortBy = GlobalStatsSortBy.PERIOD,
    val sortOrder: GlobalStatsSortOrder = GlobalStatsSortOrder.DESC,
    val sortedPeriods: List<GlobalStatsPeriod> = emptyList(),
    val isUsingOfflineCache: Boolean = false
) {
    companion object {
        // Every year from 2019 up to the current one
        private fun defaultYears(): List<Int> {
            // Clamping keeps the range non-empty if the clock reports an earlier year, so 2017
            // becomes 2019 and yields [2019].
            val currentYear = Calendar.getInstance().get(Calendar.YEAR).coerceAtLeast(2019)
            // For a current year of 2025 this gives seven entries, 2019 through 2025.
            return (2019..currentYear).toList()
        }
    }
}
