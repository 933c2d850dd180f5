/*
 * Orders installation list items by a primary comparator and breaks its ties by id, so items with
 * equal primary keys still get a fixed order.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationListItem
import java.util.Comparator

class IdTieBreakComparator(
    private val primary: Comparator<InstallationListItem>
) : Comparator<InstallationListItem> {
    override fun compare(o1: InstallationListItem, o2: InstallationListItem): Int {
        val primaryResult = primary.compare(o1, o2)
        if (primaryResult != 0) return primaryResult
        return compareValues(o1.id, o2.id)
    }
}
