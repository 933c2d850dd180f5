/*
 * Returns a copy of the report draft where the checklist item with the given id gets a new checked
 * state and comment.
 */
package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.TechnicianWorkOrderReportDraft

internal class UpdateChecklistItemTransform(
    private val itemId: String,
    private val checked: Boolean?,
    private val comment: String?,
) : (TechnicianWorkOrderReportDraft) -> TechnicianWorkOrderReportDraft {
    override fun invoke(draft: TechnicianWorkOrderReportDraft): TechnicianWorkOrderReportDraft {
        return draft.copy(
            checklist = draft.checklist.map { item ->
                if (item.id == itemId) {
                    // A null argument keeps the current value, so checked=true with comment=null
                    // only ticks the item, and a comment cannot be cleared to null.
                    item.copy(
                        checked = checked ?: item.checked,
                        comment = comment ?: item.comment,
                    )
                } else {
                    item
                }
            },
        )
    }
}
