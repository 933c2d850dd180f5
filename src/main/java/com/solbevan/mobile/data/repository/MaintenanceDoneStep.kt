/*
 * Calls getDoneMaintenances(500) on the maintenance repository each time it is invoked and
 * discards any result.
 */
package com.solbevan.mobile.data.repository

internal class MaintenanceDoneStep(
    private val maintenanceRepository: TechnicianMaintenanceRepository,
) {
    suspend operator fun invoke() {
        maintenanceRepository.getDoneMaintenances(500)
    }
}
