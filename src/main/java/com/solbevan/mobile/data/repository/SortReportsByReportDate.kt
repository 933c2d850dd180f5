/*
 * Orders reports by reportDate ascending, using the field's natural order through compareValues.
 * Equal dates compare as 0, so a stable sort keeps their input order.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsByReportDate : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ) = compareValues(left.reportDate, right.reportDate)
}
