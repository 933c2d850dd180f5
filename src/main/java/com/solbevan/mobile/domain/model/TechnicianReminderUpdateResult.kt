/*
 * Reports a reminder update's outcome: a success flag, a message, and the reminder, which may be
 * null.
 */
package com.solbevan.mobile.domain.model

data class TechnicianReminderUpdateResult(
    val ok: Boolean = false,
    val message: String = "",
    val reminder: TechnicianReminderItem? = null
)
