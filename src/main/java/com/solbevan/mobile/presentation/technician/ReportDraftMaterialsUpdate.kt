package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

/**
 * Replaces the full materials list with next; an empty list clears it.
 */
internal class ReportDraftMaterialsUpdate(
    private val next: List<MaintenanceMaterialLine>,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(materials = next)
}
