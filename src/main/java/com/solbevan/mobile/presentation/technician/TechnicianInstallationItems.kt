/*
 * Supplies the rows of a lazy list by acting as a function on LazyListScope. When invoked, it
 * reads the visible installations from the UI state and passes them to items, together with row
 * keys from installationKey and row content from installationItemContent. That content builder
 * receives the same list, the state and the three callbacks.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import com.solbevan.mobile.domain.model.TechnicalData

internal class TechnicianInstallationItems(
    private val uiState: TechnicianMaintenanceUiState,
    private val onToggleInstallationSelection: (Long) -> Unit,
    private val onInstallationClick: (Long) -> Unit,
    private val onLoadTechnicalData: suspend (Long) -> TechnicalData?
) : (LazyListScope) -> Unit {
    override operator fun invoke(lazyColumn: LazyListScope) {
        // The list is read into one local value, so the items, the keys and the row content all
        // work from the same list.
        val installations = uiState.visibleInstallations

        lazyColumn.items(
            items = installations,
            key = ::installationKey,
            itemContent = installationItemContent(
                installations = installations,
                uiState = uiState,
                onToggleInstallationSelection = onToggleInstallationSelection,
                onInstallationClick = onInstallationClick,
                onLoadTechnicalData = onLoadTechnicalData
            )
        )
    }
}
