/*
 * Copies the captured draft's materials, sets the quantity of the line at index, and passes
 * onUpdate a step that replaces the whole list; an out-of-range index changes nothing.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class MaterialQuantityHandler(
    private val draft: TechnicianWorkOrderReportDraft,
    private val onUpdate: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
) : (Int, Double) -> Unit {
    override fun invoke(index: Int, quantity: Double) {
        val next = draft.materials.toMutableList()
        if (index in next.indices) {
            next[index] = next[index].copy(quantity = quantity)
            onUpdate(RemovedMaterialLinesReplacement(next))
        }
    }
}
