/*
 * Lazy-list item for the filter controls. It carries the year range, granularity choices and
 * refresh status, and forwards them with their callbacks to FiltersCard. Selections leave only
 * through the callbacks, and the caller rebuilds the item with the new values.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.GlobalStatsGranularity

internal class GlobalStatsContentFiltersItem(
    private val yearsAvailable: List<Int>,
    private val selectedFromYear: Int,
    private val selectedToYear: Int,
    private val selectedGranularity: GlobalStatsGranularity,
    private val supportedGranularities: List<GlobalStatsGranularity>,
    private val isRefreshing: Boolean,
    private val onRefresh: () -> Unit,
    private val onFromYearChange: (Int) -> Unit,
    private val onToYearChange: (Int) -> Unit,
    private val onGranularityChange: (GlobalStatsGranularity) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // refreshEnabled is the negation of isRefreshing. For example, isRefreshing = true gives
        // false, so the card is told to disable refresh until the caller clears the flag.
        FiltersCard(
            yearsAvailable = yearsAvailable,
            selectedFromYear = selectedFromYear,
            selectedToYear = selectedToYear,
            selectedGranularity = selectedGranularity,
            supportedGranularities = supportedGranularities,
            refreshEnabled = !isRefreshing,
            onRefresh = onRefresh,
            onFromYearChange = onFromYearChange,
            onToYearChange = onToYearChange,
            onGranularityChange = onGranularityChange,
        )
    }
}
