/*
 * Calls loadLocalInstallations on the maintenance repository each time it is invoked and discards
 * any result.
 */
package com.solbevan.mobile.data.repository

internal class MaintenanceLocalInstallationsStep(
    private val maintenanceRepository: TechnicianMaintenanceRepository,
) {
    suspend operator fun invoke() {
        maintenanceRepository.loadLocalInstallations()
    }
}
