/*
 * Stores the chosen leave end time on the activity, then redraws the selected leave dates.
 */
package com.solbevan.mobile

import java.time.LocalDateTime

internal class LeaveEndSelectedHandler(
    private val activity: LeaveRequestsActivity
) : (LocalDateTime) -> Unit {
    override fun invoke(selected: LocalDateTime) {
        activity.selectedLeaveEndAt = selected
        activity.renderLeaveSelectedDates()
    }
}
