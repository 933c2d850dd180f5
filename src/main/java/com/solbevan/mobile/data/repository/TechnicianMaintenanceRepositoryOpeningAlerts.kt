/*
 * Loads opening alerts for one installation under a 10-second timeout. A 401 error and ordinary
 * cancellation are rethrown, 404 and 405 switch to a fallback loader, and every other failure
 * becomes an empty list.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.MaintenanceOpeningAlert
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun TechnicianMaintenanceRepository.loadOpeningAlerts(
    installationId: Long,
    source: String,
    externalAccess: Boolean
): List<MaintenanceOpeningAlert> {
    // A non-positive id returns an empty list before any token is requested or any network call is
    // made.
    if (installationId <= 0L) return emptyList()
    val token = requireToken()
    return try {
        withTimeout(10_000L) {
            fetchOpeningAlerts(token, installationId, source, externalAccess)
        }
    } catch (openingEx: ApiHttpException) {
        // The 401 is rethrown instead of being turned into an empty list, so the caller sees the
        // authentication failure.
        if (openingEx.statusCode == 401) {
            throw openingEx
        }
        // Endpoint not available: use the fallback loader
        if (openingEx.statusCode == 404 || openingEx.statusCode == 405) {
            loadOpeningAlertsFallback(token, installationId)
        } else {
            emptyList()
        }
    } catch (otherEx: Exception) {
        // TimeoutCancellationException is a subclass of CancellationException, so it is excluded
        // here: a timeout yields an empty list, while cancellation of the caller still propagates.
        if (otherEx is CancellationException && otherEx !is TimeoutCancellationException) throw otherEx
        emptyList()
    }
}
