/*
 * Counts the pending technician work orders, fetching at most 300 per call, whose installation
 * matches installationId, and returns 0 if the request or the counting throws.
 */
package com.solbevan.mobile.data.repository

internal class CountInstallationWorkOrders(
    private val repository: TechnicianMaintenanceRepository,
    private val token: String,
    private val installationId: Long
) {
    operator fun invoke(): Int {
        return runCatching {
            repository.api.getTechnicianWorkOrders(
                token = token,
                status = "pending",
                limit = 300
            ).count { workOrder ->
                workOrder.installation.id == installationId
            }
        }.getOrDefault(0)
    }
}
