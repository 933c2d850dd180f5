/*
 * Binds one tab to onTabSelected as a no-argument action, usable as a Tab's onClick.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceListTab

internal class TabSelectAction(
    private val onTabSelected: (MaintenanceListTab) -> Unit,
    private val tab: MaintenanceListTab
) : () -> Unit {
    override fun invoke() = onTabSelected(tab)
}
