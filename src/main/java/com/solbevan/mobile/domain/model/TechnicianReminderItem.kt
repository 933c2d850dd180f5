/*
 * Holds one technician reminder with its installation, assignee and sync details, and derives
 * display text so that blank fields still show something.
 */
package com.solbevan.mobile.domain.model

data class TechnicianReminderItem(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val dueAt: String = "",
    val assignedAt: String = "",
    val createdAt: String = "",
    val priority: Boolean = false,
    val installation: TechnicianReminderInstallation = TechnicianReminderInstallation(),
    val assignee: TechnicianReminderOperator = TechnicianReminderOperator(),
    val sync: TechnicianReminderSync = TechnicianReminderSync()
) {
    /**
     * Tries dueAt, then assignedAt, then createdAt: with a blank due date and an assignment date
     * set, the assignment date is used.
     */
    val targetDate: String
        get()
            = dueAt.ifBlank { assignedAt }.ifBlank { createdAt }

    val displayTitle: String
        get()
            = title.ifBlank { "Rappel" }

    val displayBody: String
        get()
            = body.ifBlank { "-" }
}
