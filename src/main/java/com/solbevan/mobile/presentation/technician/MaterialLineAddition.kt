/*
 * Appends one material line to a report draft, returning a new copied draft with a new materials
 * list.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class MaterialLineAddition(
    private val line: MaintenanceMaterialLine,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(materials = draft.materials + line)
}
