/*
 * Click handler that always asks for EXTERNAL search mode through the given callback and holds no
 * other state.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceSearchMode

private class SelectExternalModeAction(
    private val onSearchModeSelected: (MaintenanceSearchMode) -> Unit
) : () -> Unit {
    override fun invoke() {
        onSearchModeSelected(MaintenanceSearchMode.EXTERNAL)
    }
}
