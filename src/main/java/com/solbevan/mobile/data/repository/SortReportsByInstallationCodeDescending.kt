/*
 * Orders reports by installationCode descending, ignoring letter case, by swapping the operands.
 * For example, "b-2" sorts before "A-1".
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsByInstallationCodeDescending : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ) = compareValues(right.installationCode.lowercase(), left.installationCode.lowercase())
}
