/*
 * Removes a material line by position when index fits the captured draft's materials, passing
 * onUpdate the shortened copy to replace the whole list; for example, removing index 0 of two
 * lines leaves one.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class MaterialRemoveHandler(
    private val draft: TechnicianWorkOrderReportDraft,
    private val onUpdate: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
    private val onRemoveMaterialLine: (String) -> Unit,
) : (Int, String) -> Unit {
    override fun invoke(index: Int, lineId: String) {
        val next = draft.materials.toMutableList()
        if (index in next.indices) {
            next.removeAt(index)
            onUpdate(RemovedMaterialLinesReplacement(next))
        } else {
            // Index not in the draft: remove the line by its id instead
            onRemoveMaterialLine(lineId)
        }
    }
}
