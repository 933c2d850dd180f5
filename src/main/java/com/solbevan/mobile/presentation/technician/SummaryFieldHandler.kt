/*
 * Wraps each new summary text in a SummaryValueUpdate, which writes it to the draft's workDone
 * field, and passes that step to onUpdate.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class SummaryFieldHandler(
    private val onUpdate: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdate(SummaryValueUpdate(value))
    }
}
