/*
 * Refreshes the stock module from the server and builds a StockModuleSnapshot from the results. It
 * caches the permissions first. It then fetches, caches and parses the overview and resolves the
 * scope from it. Items, movements and discrepancies are loaded together inside a coroutine scope.
 * The replay scheduler is queued, and locally pending movements are merged into the server
 * movements. On fallback, loadCachedSnapshot gets the caller's original scope key and filters, not
 * the resolved scope.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSyncState
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/**
 * Syncs the stock module from the server. HTTP errors and cancellation are rethrown; any other failure, parse
 * errors included, returns the cached snapshot or an empty one, marked offline.
 */
internal suspend fun StockRepository.syncModuleSnapshot(
    selectedScopeKey: String,
    movementFilters: StockMovementFilters,
    permissions: UserPermissions,
    forceRefresh: Boolean,
    itemRequest: StockItemListRequest,
): StockModuleSnapshot {
    // The returned start marker is handed to the success and failure log calls below.
    val startedAt = AppDebugLogger.start("StockRepository", "syncModule", "scope=$selectedScopeKey | filters=${cacheMovementsKey(movementFilters)}")
    try {
        // Permissions are cached before any network call, so they are stored even when the sync
        // later falls back to local mode.
        cache("permissions_stock", JSONObject().apply {
            put("stock", permissions.adminAccess.stock)
            put("editArticles", permissions.adminAccess.stockOptions.editArticles)
            put("createArticles", permissions.adminAccess.stockOptions.createArticles)
            put("errors", permissions.adminAccess.stockOptions.errors)
            put("downloadQr", permissions.adminAccess.stockOptions.downloadQr)
        }.toString())

        // The raw payload is cached before parsing, so a parse failure still leaves it cached,
        // while the parsed summary is cached only after parsing succeeds.
        val overviewRaw = api.getOverview(forceRefresh)
        cache("stock_overview_raw", overviewRaw)
        val overview = StockPayloadParser.parseOverview(overviewRaw)
        cache("stock_overview", buildOverviewSummaryPayload(overview))
        // The scope is resolved against the freshly parsed overview, and the resolved key, not the
        // requested one, appears in the success log.
        val resolvedScope = resolveScopeKey(selectedScopeKey, overview)
        // Movements are always fetched from the start of the list
        val movementQuery = movementFilters.copy(offset = 0)
        // coroutineScope ties the parallel loads to this call, so a failure in any of them
        // surfaces here and reaches the catch clauses below.
        val (itemsPage, movementsResult, discrepancies) = coroutineScope {
            loadSyncModule(resolvedScope, overview, forceRefresh, itemRequest, movementQuery, permissions)
        }
        val (remoteMovements, hasMoreMovements, movementOptions) = movementsResult
        // Replay is queued only on a successful server sync, never on the offline path.
        StockReplayScheduler.enqueue(appContext)
        val snapshot = StockModuleSnapshot(
            permissions = permissions,
            overview = overview,
            selectedItems = itemsPage.items,
            movements = mergeLocalPendingMovements(remoteMovements, overview),
            movementFilterOptions = movementOptions,
            discrepancies = discrepancies,
            status = StockSyncStatus(StockSyncState.UP_TO_DATE, "donnees a jour"),
            cacheOnly = false,
            canLoadMoreMovements = hasMoreMovements,
            canLoadMoreItems = itemsPage.canLoadMore,
            itemPagination = itemsPage.pagination,
            totalItems = itemsPage.totalItems,
            filteredItemsCount = itemsPage.filteredItemsCount,
        )
        AppDebugLogger.success(
            "StockRepository",
            "syncModule",
            startedAt,
            "source=server | scope=$resolvedScope | stores=${overview.stores.size} | items=${snapshot.selectedItems.size}/${snapshot.filteredItemsCount} | movements=${snapshot.movements.size} | discrepancies=${snapshot.discrepancies.size}",
        )
        return snapshot
    } catch (error: ApiHttpException) {
        // HTTP errors skip the cache fallback, so the caller receives server rejections instead of
        // an offline snapshot.
        AppDebugLogger.failure("StockRepository", "syncModule", startedAt, error, "scope=$selectedScopeKey")
        throw error
    } catch (error: CancellationException) {
        // CancellationException is itself an Exception, so without this clause the generic handler
        // below would swallow cancellation.
        throw error
    } catch (error: Exception) {
        // Fall back to the cached snapshot (or an empty one), flagged as offline
        val cached = runCatching { loadCachedSnapshot(permissions, selectedScopeKey, movementFilters) }
            .onFailure { cacheError -> AppDebugLogger.w("StockRepository", "syncModule cache fallback failed | scope=$selectedScopeKey | ${AppDebugLogger.describe(cacheError)}", cacheError) }
        // Whichever snapshot is chosen, copy overrides status and cacheOnly, so a cached snapshot
        // is always marked offline, whatever status it carried.
        val snapshot = cached.getOrElse {
            StockModuleSnapshot(
                permissions = permissions,
                overview = StockOverviewData(),
                selectedItems = emptyList(),
                movements = emptyList(),
                discrepancies = emptyList(),
                status = StockSyncStatus(StockSyncState.OFFLINE_LOCAL, "connexion impossible, mode local actif"),
                cacheOnly = true,
                canLoadMoreMovements = false,
            )
        }.copy(
            status = StockSyncStatus(StockSyncState.OFFLINE_LOCAL, "connexion impossible, mode local actif"),
            cacheOnly = true,
        )
        // Logs the original sync error; a failure of the cache load was already logged separately
        // in onFailure.
        AppDebugLogger.w("StockRepository", "syncModule fallback cache | scope=$selectedScopeKey | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size} | discrepancies=${snapshot.discrepancies.size} | ${AppDebugLogger.describe(error)}", error)
        return snapshot
    }
}
