/*
 * Immutable technician record pairing identity fields with boolean flags; enabled defaults to true
 * and the other flags to false.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceTechnician(
    val id: String = "",
    val name: String = "",
    val email: String = "",
    val enabled: Boolean = true,
    val excel: Boolean = false,
    val pdf: Boolean = false,
    val emailEnabled: Boolean = false,
    val sort: String = ""
)
