/*
 * Draft transform that returns a copy of the given report draft with only classification replaced
 * by next; copy leaves the input draft unchanged.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionClassificationDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftClassificationUpdate(
    private val next: TechnicianInterventionClassificationDraft,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(classification = next)
}
