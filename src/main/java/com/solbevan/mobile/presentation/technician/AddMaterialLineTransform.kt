/*
 * Returns a copy of the report draft with one material line added at the end, and leaves the
 * passed draft unchanged.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class AddMaterialLineTransform(
    private val line: MaintenanceMaterialLine,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(draft: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        // Nothing checks for duplicates, so adding the same line twice lists it twice.
        return draft.copy(materials = draft.materials + line)
    }
}
