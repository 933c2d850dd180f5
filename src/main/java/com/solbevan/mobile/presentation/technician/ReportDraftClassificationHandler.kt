/*
 * Turns a classification choice into a ReportDraftClassificationUpdate transform and hands it to
 * onUpdate, which receives a function rather than a new draft, so the caller chooses the draft.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionClassificationDraft
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class ReportDraftClassificationHandler(
    private val onUpdate: ((TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft) -> Unit,
) : (TechnicianInterventionClassificationDraft) -> Unit {
    override fun invoke(next: TechnicianInterventionClassificationDraft) = onUpdate(
        ReportDraftClassificationUpdate(next),
    )
}
