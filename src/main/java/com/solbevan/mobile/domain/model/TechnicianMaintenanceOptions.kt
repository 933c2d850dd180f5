/*
 * Maintenance option flags; noAccess returns the all-false default.
 */
package com.solbevan.mobile.domain.model

/**
 * Options « maintenances » utilisateur.
 */
data class TechnicianMaintenanceOptions(
    val access: Boolean = false,
    val todo: Boolean = false,
    val history: Boolean = false,
    val multiMaintenance: Boolean = false
) {
    fun hasAnyVisibleSubSection(): Boolean = todo || history

    companion object {
        fun noAccess() = TechnicianMaintenanceOptions()
    }
}
