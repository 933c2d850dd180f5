/*
 * Builds a draft transformation that drops material lines by id, leaving other draft fields
 * unchanged.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class MaterialLineRemoval(
    private val lineId: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(materials = draft.materials.filterNot { line -> line.id == lineId })
}
