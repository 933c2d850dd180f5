/*
 * The two tab choices, LEAVE and VEHICLE, for the leave requests screen.
 */
package com.solbevan.mobile.presentation.leave

enum class LeaveRequestsTab {
    LEAVE,
    VEHICLE
}
