/*
 * Loads one report sheet detail, using the technician as folder when the folder is blank and
 * sending each identity field only when non-blank.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem

internal suspend fun InstallationRepository.warmInstallationReportSheet(
    report: InstallationAllReportItem,
    year: Int
) {
    getAllInstallationReportSheetDetail(
        folder = report.folder.ifBlank { report.technicien },
        annee = year,
        reportId = report.reportId.takeIf { it.isNotBlank() },
        reportNumero = report.reportNumero.takeIf { it.isNotBlank() },
        reportDate = report.reportDate.takeIf { it.isNotBlank() }
    )
}
