/*
 * Renders one checklist row as a full-width card, picking the item by index from the list given at
 * construction and passing it, with its index, the enabled flag, the UI state and the shared
 * replace callback, to ChecklistCardContent.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.solbevan.mobile.domain.model.MaintenanceChecklistItem

internal class ChecklistItemContent(
    private val items: List<MaintenanceChecklistItem>,
    private val enabled: Boolean,
    private val uiState: TechnicianMaintenanceReportUiState,
    private val onReplaceChecklist: (List<MaintenanceChecklistItem>) -> Unit,
) {
    @Composable
    fun Content(index: Int) {
        // The index must lie within items; an out-of-range index throws IndexOutOfBoundsException
        // before anything is drawn.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth()
        ) {
            ChecklistCardContent(
                enabled = enabled,
                uiState = uiState,
                index = index,
                item = item,
                onReplaceChecklist = onReplaceChecklist
            ).Content()
        }
    }
}
