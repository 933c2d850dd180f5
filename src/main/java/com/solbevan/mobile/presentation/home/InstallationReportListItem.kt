/*
 * Holds one report row with preformatted labels plus numeric sort keys, so lists can be ordered
 * without reparsing text. The title falls back from number to id to "-".
 */
package com.solbevan.mobile.presentation.home

import com.solbevan.mobile.domain.model.InstallationReportMaterialLine

data class InstallationReportListItem(
    val id: String,
    val reportId: String,
    val reportNumero: String,
    val reportDate: String,
    val dateLabel: String,
    val technicianLabel: String,
    val valueLabel: String,
    val valueSort: Double,
    val dateSortKey: Long,
    val folder: String,
    val resolution: String,
    val materialLines: List<InstallationReportMaterialLine> = emptyList()
) {
    val title: String
        get() = reportNumero.ifBlank { reportId.ifBlank { "-" } }

    /**
     * True when there is a resolution, any material line, or a value label.
     */
    val hasDetail: Boolean
        get() = resolution.isNotBlank() || materialLines.isNotEmpty() || valueLabel.isNotBlank()
}
