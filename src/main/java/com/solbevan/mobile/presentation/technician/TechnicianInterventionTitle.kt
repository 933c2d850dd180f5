/*
 * Shows the screen title from uiState, checked in order: an open create form wins over a selected
 * detail, and otherwise the list title is shown.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Titre selon l'état : création, détail ou liste des interventions. */
internal class TechnicianInterventionTitle(
    private val uiState: TechnicianInterventionUiState,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            when {
                uiState.createOpen -> "Ajouter une intervention"
                // Only positive ids count as a selection, so 0L falls through to the list title.
                uiState.selectedDetailId > 0L -> "Detail intervention"
                else -> "Technicien / Interventions"
            },
        )
    }
}
