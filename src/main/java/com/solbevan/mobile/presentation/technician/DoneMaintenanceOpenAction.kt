/*
 * Binds an item to onOpen as a no-argument action, such as the card's open callback.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceDoneItem

internal class DoneMaintenanceOpenAction(
    private val onOpen: (MaintenanceDoneItem) -> Unit,
    private val item: MaintenanceDoneItem
) : () -> Unit {
    override fun invoke() = onOpen(item)
}
