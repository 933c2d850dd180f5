/*
 * Loads stock discrepancies through the repository's fallback loader, passing the permissions and
 * the force-refresh flag through unchanged.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.UserPermissions

internal class SyncDiscrepanciesDeferred(
    private val repository: StockRepository,
    private val permissions: UserPermissions,
    private val forceRefresh: Boolean,
) {
    suspend operator fun invoke(): List<StockDiscrepancy> = repository.loadDiscrepanciesWithFallback(permissions, forceRefresh)
}
