/*
 * Draft transform that returns a copy with only resolution set to the captured value; all other
 * draft fields keep their values.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class ResolutionValueUpdate(
    private val value: String,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(it: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return it.copy(resolution = value)
    }
}
