/*
 * Draft transform that replaces only technicianComment with the captured value; an empty string is
 * stored as is, emptying the comment.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftField15Update(
    private val value: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(technicianComment = value)
}
