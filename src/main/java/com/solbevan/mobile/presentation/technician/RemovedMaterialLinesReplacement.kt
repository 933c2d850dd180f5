package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

/**
 * Sets next as the draft's full materials list after a line has been removed or its quantity
 * changed.
 */
internal class RemovedMaterialLinesReplacement(
    private val next: List<MaintenanceMaterialLine>,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(it: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return it.copy(materials = next)
    }
}
