/*
 * Immutable value for one reminder's id, assignee code and name, type and note; every field has a
 * default, with type defaulting to "Mission".
 */
package com.solbevan.mobile.domain.model

data class MaintenanceReminderItem(
    val id: String = "",
    val assigneeCode: String = "",
    val assigneeName: String = "",
    val type: String = "Mission",
    val note: String = "",
)
