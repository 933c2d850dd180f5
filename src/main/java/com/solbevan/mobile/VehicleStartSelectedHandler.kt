/*
 * Saves a new vehicle start and pushes the end to one hour past it when needed. It then redraws
 * and may trigger an availability check.
 */
package com.solbevan.mobile

import java.time.LocalDateTime

internal class VehicleStartSelectedHandler(
    private val activity: LeaveRequestsActivity
) : (LocalDateTime) -> Unit {
    override fun invoke(selected: LocalDateTime) {
        activity.selectedVehicleStartAt = selected
        // Keep the end strictly after the new start.
        selected.also { start ->
            val end = activity.selectedVehicleEndAt
            if (end != null && !end.isAfter(start)) {
                activity.selectedVehicleEndAt = start.plusHours(1)
            }
        }
        // These calls run after the adjustment, so both the display and the availability check see
        // the corrected end.
        activity.renderVehicleSelectedDates()
        activity.requestVehicleAvailabilityCheckIfReady()
    }
}
