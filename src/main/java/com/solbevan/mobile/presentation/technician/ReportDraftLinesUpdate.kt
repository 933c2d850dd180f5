package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

/**
 * Also writes materials, replacing the whole list; an empty list clears it.
 */
internal class ReportDraftLinesUpdate(
    private val next: List<MaintenanceMaterialLine>,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(materials = next)
}
