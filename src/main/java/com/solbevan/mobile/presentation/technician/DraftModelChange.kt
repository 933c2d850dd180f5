/*
 * Wraps each new model text in a DraftModelUpdate and passes it to onUpdateDraft, which picks the
 * draft it applies to.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class DraftModelChange(
    private val onUpdateDraft: ((TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdateDraft(DraftModelUpdate(value))
    }
}
