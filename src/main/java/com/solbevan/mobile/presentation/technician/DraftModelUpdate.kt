/*
 * Holds one model text and, when invoked on a draft, returns that draft's copy with only model set
 * to the text.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class DraftModelUpdate(
    private val value: String,
) : (TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft {
    override fun invoke(it: TechnicianIsolatedReportDraft): TechnicianIsolatedReportDraft =
        it.copy(model = value)
}
