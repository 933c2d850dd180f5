/*
 * Orders reports by installationCode ascending, ignoring letter case. For example, "A-1" sorts
 * before "b-2" because they are compared as "a-1" and "b-2".
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import java.util.Comparator
import kotlin.comparisons.compareValues

class SortReportsByInstallationCode : Comparator<InstallationAllReportItem> {
    override fun compare(
        left: InstallationAllReportItem,
        right: InstallationAllReportItem
    ) = compareValues(left.installationCode.lowercase(), right.installationCode.lowercase())
}
