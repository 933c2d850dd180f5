/*
 * Draws one lazy-list row. It looks up the installation by its index and passes it to
 * MaintenanceInstallationCard, along with the tab and selection state from the UI state and the
 * row's callbacks.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.solbevan.mobile.domain.model.MaintenanceInstallation

private class InstallationItemContent(
    private val items: List<MaintenanceInstallation>,
    private val uiState: TechnicianMaintenanceUiState,
    private val onToggleInstallationSelection: (Long) -> Unit,
    private val onInstallationClick: (Long) -> Unit,
    private val onLoadTechnicalData: (Double, Double) -> Unit
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val installation = items[index]
        MaintenanceInstallationCard(
            installation = installation,
            selectedTab = uiState.selectedTab,
            isMultiSelectionMode = uiState.isMultiSelectionMode && uiState.canUseMultiMaintenance,
            isSelected = installation.id in uiState.selectedInstallationIds,
            onToggleSelection = { onToggleInstallationSelection(installation.id) },
            onOpenInstallation = { onInstallationClick(installation.id) },
            onLoadTechnicalData = onLoadTechnicalData
        )
    }
}
