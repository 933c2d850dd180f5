/*
 * Appends one photo to a report draft, returning a new copied draft with a new photos list.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenancePhotoItem
import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class PhotoAddition(
    private val photo: MaintenancePhotoItem,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(photos = draft.photos + photo)
}
