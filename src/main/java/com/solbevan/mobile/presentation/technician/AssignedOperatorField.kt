/*
 * Renders the operator dropdown of the create form as one lazy list row, taking both the operator
 * choices and the current pick from the state snapshot given at construction.
 */
package com.solbevan.mobile.presentation.technician

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Assigned operator dropdown item. */
internal class AssignedOperatorField(
    private val uiState: TechnicianWorkOrderUiState,
    private val onAssignedOperatorChange: (Long) -> Unit,
    private val isCreating: Boolean,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The chosen id goes straight to the callback, and the picker is locked whenever
        // isCreating is true.
        OperatorDropdown(
            operators = uiState.createOptions.operators,
            selectedOperatorId = uiState.createAssignedOperatorId,
            onOperatorSelected = onAssignedOperatorChange,
            enabled = !isCreating,
        )
    }
}
