/*
 * Holds one condition text and, when invoked on a draft, returns that draft's copy with only
 * condition set to the text.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class DraftConditionUpdate(
    private val value: String,
) : (TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft {
    override fun invoke(it: TechnicianIsolatedReportDraft): TechnicianIsolatedReportDraft =
        it.copy(condition = value)
}
