/*
 * Wraps a list of material lines as a draft transform that swaps in the whole materials list and
 * keeps every other field. MaterialQuantityChange sends one of these to onUpdateDraft.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceMaterialLine
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportDraft

internal class MaterialLinesReplacement(
    private val next: List<MaintenanceMaterialLine>,
) : (TechnicianIsolatedReportDraft) -> TechnicianIsolatedReportDraft {
    override fun invoke(it: TechnicianIsolatedReportDraft): TechnicianIsolatedReportDraft = it.copy(materials = next)
}
