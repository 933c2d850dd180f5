/*
 * Names the two reminder lists: pending reminders and history.
 */
package com.solbevan.mobile.domain.model

enum class TechnicianReminderTab {
    PENDING,
    HISTORY
}
