/*
 * Returns a copy of the report draft with one processed photo added at the end of its photo list.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class AddProcessedPhotoTransform(
    private val photo: MaintenancePhotoItem,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(draft: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        // Nothing checks for duplicates, so the same photo added twice appears twice.
        return draft.copy(photos = draft.photos + photo)
    }
}
