package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

/**
 * Draft transform that replaces only signerName (the client signer); an empty value clears it.
 */
internal class ReportDraftField17Update(
    private val value: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(signerName = value)
}
