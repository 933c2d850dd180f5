/*
 * Pairs a key with a label, both defaulting to empty strings.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportChecklistHelpColumn(
    val key: String = "",
    val label: String = "",
)
