/*
 * Renders the row that shows how many installations pass the current create filters and opens or
 * closes the filter panel by flipping the shared expanded flag in place.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Filters toggle row item. */
internal class FiltersItem(
    private val uiState: TechnicianWorkOrderUiState,
    private val filtersExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The count comes from the filtered list size, so four matching installations give
        // "Installations: 4"; the summary of active filters is built from the same uiState.
        TechnicianFiltersToggleRow(
            countLabel = "Installations: ${uiState.filteredCreateInstallations.size}",
            filtersExpanded = filtersExpanded.value,
            onToggleFilters = { filtersExpanded.value = !filtersExpanded.value },
            activeQuickFilters = workOrderCreateFiltersSummary(uiState),
            testTag = "work_order_filters_toggle",
        )
    }
}
