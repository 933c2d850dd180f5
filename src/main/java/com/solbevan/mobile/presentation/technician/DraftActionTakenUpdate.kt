/*
 * Holds one action-taken text and, when invoked on a draft, returns that draft's copy with only
 * actionTaken set to it.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class DraftActionTakenUpdate(
    private val value: String,
) : (TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft {
    override fun invoke(it: TechnicianIsolatedReportDraft): TechnicianIsolatedReportDraft =
        it.copy(actionTaken = value)
}
