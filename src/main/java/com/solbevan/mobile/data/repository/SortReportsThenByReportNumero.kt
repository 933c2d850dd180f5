/*
 * Keeps the delegate's order and falls back to reportNumero ascending only on a tie. For example,
 * tied reports with numeros 5 and 3 come out as 3, then 5.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsThenByReportNumero(
    private val delegate: Comparator<InstallationAllReportItem>
) : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ): Int {
        val comparison = delegate.compare(left, right)
        return if (comparison != 0) comparison else compareValues(left.reportNumero, right.reportNumero)
    }
}
