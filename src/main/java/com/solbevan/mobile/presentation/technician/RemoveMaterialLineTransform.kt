/*
 * Returns a copy of the report draft without the material lines whose id matches the given one.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class RemoveMaterialLineTransform(
    private val lineId: String,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(draft: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        // Every line with that id is removed, and an id with no match leaves the contents as they
        // were.
        return draft.copy(materials = draft.materials.filter { it.id != lineId })
    }
}
