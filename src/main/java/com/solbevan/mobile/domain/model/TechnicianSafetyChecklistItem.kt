/*
 * Holds one safety checklist line; its defaults mark an item as applicable and correct, with a
 * blank comment and no help.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyChecklistItem(
    val id: Long = 0,
    val definitionCode: String = "",
    val description: String = "",
    val operation: String = "",
    val sortIndex: Int = 0,
    val concerned: Boolean = true,
    val correct: Boolean = true,
    val comment: String = "",
    val help: InstallationReportChecklistHelp? = null
)
