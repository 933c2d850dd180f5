/*
 * Uses the delegate's order first and looks at reportDate only when the delegate returns 0. In
 * that case the dates are compared right before left, so the later date sorts ahead.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsThenByDateDescendingTwo(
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
