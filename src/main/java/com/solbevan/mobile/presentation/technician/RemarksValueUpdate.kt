/*
 * Draft transform that returns a copy with remarks set to the captured value, leaving every other
 * field as it was.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class RemarksValueUpdate(
    private val value: String,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(it: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return it.copy(remarks = value)
    }
}
