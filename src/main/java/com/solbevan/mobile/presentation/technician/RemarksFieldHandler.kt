/*
 * Wraps each new remarks text in a RemarksValueUpdate step and hands that step to onUpdate to
 * transform the draft.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class RemarksFieldHandler(
    private val onUpdate: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdate(RemarksValueUpdate(value))
    }
}
