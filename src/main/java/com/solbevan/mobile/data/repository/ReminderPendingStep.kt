/*
 * Requests "pending" reminders with 500 from the reminder repository and discards any result.
 */
package com.solbevan.mobile.data.repository

internal class ReminderPendingStep(
    private val reminderRepository: TechnicianReminderRepository,
) {
    suspend operator fun invoke() {
        reminderRepository.getReminders("pending", 500)
    }
}
