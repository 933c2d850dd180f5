/*
 * Draft transform that replaces only teamName with the captured value; all other draft fields are
 * carried over unchanged by copy.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftField9Update(
    private val value: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(teamName = value)
}
