/*
 * Zero-argument callback that passes the id of its captured material line to onRemove when
 * invoked.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine

internal class MaterialDraftRemoveAction(
    private val onRemove: (String) -> Unit,
    private val line: MaintenanceMaterialLine,
) : () -> Unit {
    override fun invoke() {
        onRemove(line.id)
    }
}
