/*
 * Fetches the technician's completed maintenance items by passing the required token and the limit
 * straight to the API.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.MaintenanceDoneItem

internal suspend fun TechnicianMaintenanceRepository.fetchDoneMaintenances(
    limit: Int
): List<MaintenanceDoneItem> {
    val token = requireToken()
    return api.getTechnicianMaintenanceDone(token, limit)
}
