package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

/**
 * Replaces the draft's whole materials list with next, dropping its previous lines.
 */
internal class MaterialLinesReplacement(
    private val next: List<MaintenanceMaterialLine>,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(it: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return it.copy(materials = next)
    }
}
