/*
 * Builds a tab's label with a count.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.MaintenanceListTab

internal fun tabLabelContent(
    tab: MaintenanceListTab,
    uiState: TechnicianMaintenanceUiState
): @Composable () -> Unit = {
    Text(
        text = if (tab == MaintenanceListTab.TODO) {
            "A faire (${uiState.todoCount})"
        } else {
            "Effectuees (${uiState.visibleDoneMaintenances.size})"
        }
    )
}
