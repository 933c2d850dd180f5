/*
 * Wraps another comparator and only breaks its ties. When the delegate returns 0, the later
 * reportDate comes first. For example, two reports with equal codes under a code comparator are
 * then listed newest first.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsThenByDateDescending(
    private val delegate: Comparator<InstallationAllReportItem>
) : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ): Int {
        val comparison = delegate.compare(left, right)
        return if (comparison != 0) comparison else compareValues(right.reportDate, left.reportDate)
    }
}
