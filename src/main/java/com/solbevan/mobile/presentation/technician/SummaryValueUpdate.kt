package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

/**
 * Returns a copy of the draft with only its summary, the work done, replaced (the backend reads it
 * back as the report's summary).
 */
internal class SummaryValueUpdate(
    private val value: String,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(it: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return it.copy(workDone = value)
    }
}
