/*
 * Reports whether a vehicle is available. The defaults mean available with no conflicts; otherwise
 * it carries a message and the clashing requests.
 */
package com.solbevan.mobile.domain.model

data class VehicleAvailabilityResult(
    val available: Boolean = true,
    val message: String = "",
    val conflicts: List<VehicleRequestItem> = emptyList()
)
