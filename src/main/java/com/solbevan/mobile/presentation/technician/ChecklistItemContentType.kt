package com.solbevan.mobile.presentation.technician

import com.solbevan.mobile.domain.model.MaintenanceChecklistItem

/** Content type of a checklist row: rows carry no content type. */
internal class ChecklistItemContentType(
    private val items: List<MaintenanceChecklistItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws IndexOutOfBoundsException for an out-of-range index instead of returning
        // null.
        items[index]
        return null
    }
}
