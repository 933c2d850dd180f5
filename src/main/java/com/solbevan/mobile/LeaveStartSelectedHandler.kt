/*
 * Records a new leave start time, then redraws. If the end no longer falls after the start, the
 * end is pushed back.
 */
package com.solbevan.mobile

import java.time.LocalDateTime

internal class LeaveStartSelectedHandler(
    private val activity: LeaveRequestsActivity
) : (LocalDateTime) -> Unit {
    override fun invoke(selected: LocalDateTime) {
        activity.selectedLeaveStartAt = selected
        // Keep the end strictly after the new start.
        selected.also { start ->
            val end = activity.selectedLeaveEndAt
            // For a start of 10:00, an end of 10:00 or 09:30 becomes 11:00. A null end stays
            // unset.
            if (end != null && !end.isAfter(start)) {
                activity.selectedLeaveEndAt = start.plusHours(1)
            }
        }
        activity.renderLeaveSelectedDates()
    }
}
