/*
 * Builds one Tab per visible tab, marking as selected the one equal to uiState.selectedTab.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.solbevan.mobile.domain.model.MaintenanceListTab

internal fun maintenanceTabs(
    visibleTabs: List<MaintenanceListTab>,
    uiState: TechnicianMaintenanceUiState,
    onTabSelected: (MaintenanceListTab) -> Unit
): @Composable () -> Unit = {
    visibleTabs.forEach { tab ->
        Tab(
            selected = uiState.selectedTab == tab,
            onClick = remember(onTabSelected, tab) { TabSelectAction(onTabSelected, tab) },
            modifier = Modifier.testTag(
                if (tab == MaintenanceListTab.TODO) "maintenance_tab_todo" else "maintenance_tab_done"
            ),
            text = tabLabelContent(tab, uiState)
        )
    }
}
