/*
 * One checklist entry; checked and correct default to null, apart from false.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportChecklistItem(
    val number: String = "",
    val label: String = "",
    val checked: Boolean? = null,
    val correct: Boolean? = null,
    val note: String = "",
    val help: InstallationReportChecklistHelp? = null,
)
