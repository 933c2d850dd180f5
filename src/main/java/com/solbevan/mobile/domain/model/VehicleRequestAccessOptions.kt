/*
 * Bundles two permission flags, with shortcuts that grant both or neither; both default to false.
 */
package com.solbevan.mobile.domain.model

data class VehicleRequestAccessOptions(
    val manageConfig: Boolean = false,
    val reviewRequests: Boolean = false
) {
    companion object {
        fun fullAccess() = VehicleRequestAccessOptions(
            manageConfig = true,
            reviewRequests = true
        )

        fun noAccess() = VehicleRequestAccessOptions()
    }
}
