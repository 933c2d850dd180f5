/*
 * Sets the quantity of one material line. It copies the captured draft's materials, replaces that
 * line and sends the new list as a MaterialLinesReplacement transform.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class MaterialQuantityChange(
    private val draft: TechnicianIsolatedReportDraft,
    private val onUpdateDraft: ((TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft) -> Unit,
) : (Int, Double) -> Unit {
    override fun invoke(index: Int, quantity: Double) {
        val next = draft.materials.toMutableList()
        // An index outside the list, e.g. 3 on a two-line list, sends no update at all.
        if (index in next.indices) {
            next[index] = next[index].copy(quantity = quantity)
            onUpdateDraft(MaterialLinesReplacement(next))
        }
    }
}
