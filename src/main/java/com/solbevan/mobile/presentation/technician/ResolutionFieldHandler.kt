/*
 * Wraps each new resolution text in a ResolutionValueUpdate step and hands that step to onUpdate
 * to transform the draft.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class ResolutionFieldHandler(
    private val onUpdate: ((TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) {
        onUpdate(ResolutionValueUpdate(value))
    }
}
