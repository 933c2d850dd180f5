/*
 * Keeps the delegate's order and falls back to reportNumero descending only on a tie, with right
 * compared before left. For example, tied reports with numeros 3 and 5 come out as 5, then 3.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsThenByReportNumeroDescending(
    private val delegate: Comparator<InstallationAllReportItem>
) : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ): Int {
        val comparison = delegate.compare(left, right)
        return if (comparison != 0) {
            comparison
        } else {
            compareValues(right.reportNumero, left.reportNumero)
        }
    }
}
