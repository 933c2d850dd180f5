package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

// Cache key for a report row; falls back to the technician when the folder is blank.
internal object InstallationReportKey : (InstallationAllReportItem) -> String {
    /**
     * Parts join in this order with "|", e.g. blank folder, technicien "T1", id "7", numero "N2",
     * date "D" gives "T1|7|N2|D".
     */
    override fun invoke(report: InstallationAllReportItem): String = listOf(
        report.folder.ifBlank { report.technicien },
        report.reportId,
        report.reportNumero,
        report.reportDate,
    ).joinToString("|")
}
