/*
 * Click handler tied to one date filter. When invoked, it passes that filter to the selection
 * callback.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDateFilter

private class SelectDateFilterAction(
    private val onDateFilterSelected: (MaintenanceDateFilter) -> Unit,
    private val filter: MaintenanceDateFilter
) : () -> Unit {
    override fun invoke() {
        onDateFilterSelected(filter)
    }
}
