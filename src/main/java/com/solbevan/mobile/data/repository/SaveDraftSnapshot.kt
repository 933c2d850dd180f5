/*
 * Caches a maintenance draft payload for the current user through the repository's cache manager,
 * under a key built from the installation id, the source and the external-access flag.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.MaintenanceDraftPayload

internal class SaveDraftSnapshot(
    private val repository: TechnicianMaintenanceRepository,
    private val payload: MaintenanceDraftPayload,
    private val source: String,
    private val externalAccess: Boolean
) {
    operator fun invoke() {
        val installationId = payload.installationId
        val currentUserId = repository.currentUserId()
        // Nothing is saved unless both the user id and the installation id are positive.
        if (currentUserId <= 0L || installationId <= 0L) return
        repository.cacheManager.save(
            userId = currentUserId,
            key = repository.snapshotCacheKey(installationId, source = source, externalAccess = externalAccess),
            type = MaintenanceDraftPayload::class.java,
            value = payload
        )
    }
}
