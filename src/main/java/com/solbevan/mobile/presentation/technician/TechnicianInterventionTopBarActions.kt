/*
 * Adds top-bar buttons that appear only when the create panel is closed and no detail is selected.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.TechnicianInterventionTopBarActions(
    uiState: TechnicianInterventionUiState,
    onOpenCreatePanel: () -> Unit,
    onRefresh: () -> Unit
) {
    // Creating also needs canCreate, so Recharger can appear without Creer.
    if (!uiState.createOpen && uiState.selectedDetailId <= 0L && uiState.canCreate) {
        TextButton(onClick = onOpenCreatePanel) { Text("Creer") }
    }
    if (!uiState.createOpen && uiState.selectedDetailId <= 0L) {
        TextButton(onClick = onRefresh) { Text("Recharger") }
    }
}
