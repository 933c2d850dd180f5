package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

/**
 * Each text change becomes a signerName transform passed to onUpdate.
 */
internal class ReportDraftField17Handler(
    private val onUpdate: ((TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onUpdate(ReportDraftField17Update(value))
}
