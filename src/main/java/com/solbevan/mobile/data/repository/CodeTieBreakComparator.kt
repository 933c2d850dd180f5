/*
 * Orders installation list items by a primary comparator and, only when that reports a tie, by
 * each item's code after passing it through the repository's normalizeSortValue.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationListItem
import java.util.Comparator

class CodeTieBreakComparator(
    private val primary: Comparator<InstallationListItem>,
    private val repository: InstallationRepository
) : Comparator<InstallationListItem> {
    override fun compare(o1: InstallationListItem, o2: InstallationListItem): Int {
        val primaryResult = primary.compare(o1, o2)
        if (primaryResult != 0) return primaryResult
        return compareValues(
            repository.normalizeSortValue(o1.code),
            repository.normalizeSortValue(o2.code)
        )
    }
}
