/*
 * Severity levels for flash messages on the leave requests screen.
 */
package com.solbevan.mobile.presentation.leave

enum class LeaveRequestsFlashType {
    SUCCESS,
    WARNING,
    ERROR,
    INFO
}
