/*
 * Returns a copy of the report draft without the photos whose id matches the given one.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class RemovePhotoTransform(
    private val photoId: String,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(draft: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        // Every photo with that id is removed, and an id with no match changes nothing.
        return draft.copy(photos = draft.photos.filter { it.id != photoId })
    }
}
