/*
 * Saves the chosen vehicle end time and redraws the vehicle dates. It then asks the activity to
 * check availability if it is ready.
 */
package com.solbevan.mobile

import java.time.LocalDateTime

internal class VehicleEndSelectedHandler(
    private val activity: LeaveRequestsActivity
) : (LocalDateTime) -> Unit {
    override fun invoke(selected: LocalDateTime) {
        activity.selectedVehicleEndAt = selected
        activity.renderVehicleSelectedDates()
        activity.requestVehicleAvailabilityCheckIfReady()
    }
}
