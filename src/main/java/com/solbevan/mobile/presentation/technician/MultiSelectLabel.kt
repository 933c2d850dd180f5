/*
 * Row content for the multi-selection toggle. It offers to close the selection while
 * multi-selection mode is on and otherwise offers to start it, on one line ending in an ellipsis
 * if too long.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

private class MultiSelectLabel(
    private val uiState: TechnicianMaintenanceUiState
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        Text(
            text = if (uiState.isMultiSelectionMode) "Fermer selection" else "Multi-maintenance",
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
