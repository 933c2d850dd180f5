/*
 * Holds help as a titled table: column definitions plus rows, each row a map of string keys to
 * text.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportChecklistHelp(
    val id: String = "",
    val title: String = "",
    val description: String = "",
    val columns: List<InstallationReportChecklistHelpColumn> = emptyList(),
    val rows: List<Map<String, String>> = emptyList(),
    val sourceLabel: String = "",
    val sourceDate: String = "",
)
