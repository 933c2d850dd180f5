/*
 * Describes one stored isolated report for a history list. Its computed display properties fall
 * back through other fields and end at "-", so none of them returns a blank string.
 */
package com.solbevan.mobile.domain.model

data class TechnicianIsolatedReportHistoryItem(
    val id: Long = 0L,
    val reportId: String = "",
    val reportNumber: String = "",
    val reportDate: String = "",
    val createdAt: String = "",
    val installationId: Long = 0L,
    val installationCode: String = "",
    val installationName: String = "",
    val sector: String = "",
    val summaryText: String = "",
    val materialsCount: Int = 0,
    val photosCount: Int = 0,
    val syncStatus: String = ""
) {
    val displayDate: String
        get() = reportDate.ifBlank { createdAt }.ifBlank { "-" }

    /**
     * Tries reportNumber, then reportId, then id if positive. For example, a blank number and
     * blank reportId with id 0 gives "-".
     */
    val displayReportNumber: String
        get() = reportNumber.ifBlank { reportId }
            .ifBlank { id.takeIf { it > 0L }?.toString().orEmpty() }
            .ifBlank { "-" }

    val displayInstallation: String
        get() = listOf(installationCode, installationName)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { "-" }

    val displaySyncStatus: String
        get() = syncStatus.ifBlank { "-" }
}
