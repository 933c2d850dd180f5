/*
 * Draws one line of a maintenance report's checklist. The class holds no state of its own: the box
 * shows item.checked, and a tick rebuilds the checklist from uiState, changing only the entry at
 * index. The box changes only once the caller supplies new state.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solbevan.mobile.domain.model.MaintenanceChecklistItem

/**
 * The inside of one checklist card: its check box and text. Ticking it hands the report's whole
 * checklist back with this line changed.
 */
internal class ChecklistCardContent(
    private val enabled: Boolean,
    private val uiState: TechnicianMaintenanceReportUiState,
    private val index: Int,
    private val item: MaintenanceChecklistItem,
    private val onReplaceChecklist: (List<MaintenanceChecklistItem>) -> Unit,
) {
    @Composable
    fun Content() {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // For example, with three lines and index 2, only the third line is copied with the
            // new value. An index outside the list matches no line, so the unchanged list is
            // handed back.
            Checkbox(
                checked = item.checked,
                enabled = enabled,
                onCheckedChange = { checked ->
                    onReplaceChecklist(
                        uiState.fields.checklistItems.mapIndexed { i, line -> if (i == index) line.copy(checked = checked) else line }
                    )
                },
            )
            // The label text comes from the report logic, not from a field of the item.
            Text(TechnicianMaintenanceReportLogic.checklistDisplayText(item))
        }
    }
}
