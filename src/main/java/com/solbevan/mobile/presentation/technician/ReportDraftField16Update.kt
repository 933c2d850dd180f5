/*
 * Draft transform that replaces only client with the captured value; all other draft fields are
 * carried over unchanged by copy.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftField16Update(
    private val value: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(client = value)
}
