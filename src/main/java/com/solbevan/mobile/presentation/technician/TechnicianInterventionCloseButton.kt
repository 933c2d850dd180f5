/*
 * Shows a "Fermer" button that backs out one level of the intervention screen, with the action
 * chosen from the current UI state.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun TechnicianInterventionCloseButton(
    uiState: TechnicianInterventionUiState,
    onCloseCreatePanel: () -> Unit,
    onCloseDetail: () -> Unit,
    onBack: () -> Unit
) {
    TextButton(onClick = {
        when {
            uiState.createOpen -> onCloseCreatePanel()
            // A detail id of zero or below counts as no open detail.
            uiState.selectedDetailId > 0L -> onCloseDetail()
            else -> onBack()
        }
    }) { Text("Fermer") }
}
