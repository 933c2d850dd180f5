/*
 * Loads the items page, movements and discrepancies for a sync concurrently and returns them as
 * one nested triple; because they run as sibling coroutines in one scope, the result exists only
 * when all three succeed.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.StockDiscrepancy
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.UserPermissions
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun StockRepository.loadSyncModule(
    resolvedScopeKey: String,
    overview: StockOverviewData,
    forceRefresh: Boolean,
    itemRequest: StockItemListRequest,
    movementRequest: StockMovementFilters,
    permissions: UserPermissions
): Triple<StockItemsPage, Triple<List<StockMovement>, Boolean, StockMovementFilterOptions>, List<StockDiscrepancy>> {
    return coroutineScope {
        // this@loadSyncModule passes the repository, because inside async the bare this is the
        // coroutine scope; the created object is invoked at once.
        val itemsDeferred = async { SyncItemsDeferred(this@loadSyncModule, resolvedScopeKey, overview, forceRefresh, itemRequest)() }
        val movementsDeferred = async { loadMovementsDeferred(movementRequest, forceRefresh) }
        val discrepanciesDeferred = async { SyncDiscrepanciesDeferred(this@loadSyncModule, permissions, forceRefresh)() }
        // If any load throws, coroutineScope cancels the other two and rethrows.
        Triple(itemsDeferred.await(), movementsDeferred.await(), discrepanciesDeferred.await())
    }
}
