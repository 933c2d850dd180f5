/*
 * Wraps each new condition text in a DraftConditionUpdate and passes it to onUpdateDraft, which
 * picks the draft it applies to.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class DraftConditionChange(
    private val onUpdateDraft: ((TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdateDraft(DraftConditionUpdate(value))
    }
}
