/*
 * Wraps each text change in a ReportDraftField9Update, which sets teamName, and passes that
 * transform to onUpdate.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftField9Handler(
    private val onUpdate: ((TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onUpdate(ReportDraftField9Update(value))
}
