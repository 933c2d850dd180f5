/*
 * Wraps the evolution table card as a lazy-list item, passing the periods, current sort key, sort
 * direction and their change callbacks straight to EvolutionTableCard.
 */
package com.solbevan.mobile.presentation.globalstats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.GlobalStatsPeriod

internal class GlobalStatsContentEvolutionTableItem(
    private val sortedPeriods: List<GlobalStatsPeriod>,
    private val sortBy: GlobalStatsSortBy,
    private val sortOrder: GlobalStatsSortOrder,
    private val onSortByChange: (GlobalStatsSortBy) -> Unit,
    private val onSortOrderChange: (GlobalStatsSortOrder) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        EvolutionTableCard(
            sortedPeriods = sortedPeriods,
            sortBy = sortBy,
            sortOrder = sortOrder,
            onSortByChange = onSortByChange,
            onSortOrderChange = onSortOrderChange,
        )
    }
}
