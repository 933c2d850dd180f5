/*
 * Builds a draft transformation that drops photos by id, leaving other draft fields unchanged.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianInterventionReportDraft

internal class PhotoRemoval(
    private val photoId: String,
) : (TechnicianInterventionReportDraft) -> TechnicianInterventionReportDraft {
    override fun invoke(draft: TechnicianInterventionReportDraft): TechnicianInterventionReportDraft =
        draft.copy(photos = draft.photos.filterNot { photo -> photo.id == photoId })
}
