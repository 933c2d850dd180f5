/*
 * Orders reports by reportDate descending by passing right before left to compareValues, so the
 * greatest date in the field's natural order comes first.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsByReportDateDescending : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ) = compareValues(right.reportDate, left.reportDate)
}
