/*
 * Forwards the token, installation id, source and external-access flag unchanged to the
 * opening-alerts endpoint and returns its list.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.MaintenanceOpeningAlert

internal suspend fun TechnicianMaintenanceRepository.fetchOpeningAlerts(
    token: String,
    installationId: Long,
    source: String,
    externalAccess: Boolean
): List<MaintenanceOpeningAlert> {
    return api.getTechnicianMaintenanceOpeningAlerts(
        token,
        installationId,
        source,
        externalAccess
    )
}
