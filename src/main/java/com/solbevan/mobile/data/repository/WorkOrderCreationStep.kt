/*
 * Calls getCreationInstallations on the work-order repository each time it is invoked and discards
 * any result.
 */
package com.solbevan.mobile.data.repository

internal class WorkOrderCreationStep(
    private val workOrderRepository: TechnicianWorkOrderRepository,
) {
    suspend operator fun invoke() {
        workOrderRepository.getCreationInstallations()
    }
}
