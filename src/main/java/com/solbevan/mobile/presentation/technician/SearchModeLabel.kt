/*
 * Gives the search field a label that depends on the current tab and search mode.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.MaintenanceListTab
import com.solbevan.mobile.domain.model.MaintenanceSearchMode

private class SearchModeLabel(
    private val uiState: TechnicianMaintenanceUiState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The DONE tab takes priority over the search mode: DONE with LOCAL still shows the
        // done-maintenance search label. Outside DONE, any mode other than LOCAL is labeled as
        // external.
        Text(
            if (uiState.selectedTab == MaintenanceListTab.DONE) {
                "Recherche maintenances faites"
            } else if (uiState.searchMode == MaintenanceSearchMode.LOCAL) {
                "Recherche locale"
            } else {
                "Recherche externe"
            }
        )
    }
}
