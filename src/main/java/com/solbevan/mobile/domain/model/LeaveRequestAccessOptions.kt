/*
 * Two leave-request permission flags, both false by default. fullAccess sets both to true.
 */
package com.solbevan.mobile.domain.model

data class LeaveRequestAccessOptions(
    val manageConfig: Boolean = false,
    val reviewVehicleRequests: Boolean = false
) {
    companion object {
        fun fullAccess(): LeaveRequestAccessOptions = LeaveRequestAccessOptions(
            manageConfig = true,
            reviewVehicleRequests = true
        )

        /**
         * Gives the same value as the no-argument constructor, with each flag written out.
         */
        fun noAccess(): LeaveRequestAccessOptions = LeaveRequestAccessOptions(
            manageConfig = false,
            reviewVehicleRequests = false
        )
    }
}
