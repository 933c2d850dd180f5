/*
 * Pairs one submit payload with the installation ids it targets and a template installation id.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceBatchPayload(
    val payload: MaintenanceSubmitPayload = MaintenanceSubmitPayload(),
    val installationIds: List<Long> = emptyList(),
    val templateInstallationId: Long = 0L,
)
