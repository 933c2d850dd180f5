package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.local.stock.StockDao
import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockModuleSnapshot
import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockSyncState
import com.solbevan.mobile.domain.model.StockSyncStatus
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException

class StockRepository(
    private val dao: StockDao,
    private val api: StockApiService,
    private val imageCacheManager: StockImageCacheManager
) {
    /**
     * Builds the snapshot only from local cache entries, with no network calls, so it always
     * reports OFFLINE_LOCAL and isUsingCache.
     */
    suspend fun loadCachedSnapshot(
        permissions: UserPermissions,
        selectedScopeKey: String?,
        movementFilters: StockMovementFilters
    ): StockModuleSnapshot {
        val startNanos = AppDebugLogger.start(
            tag = "StockRepository",
            action = "loadCachedSnapshot",
            details = "scope=$selectedScopeKey | filters=${cacheMovementsKey(movementFilters)}"
        )
        // A missing overview becomes an empty StockOverviewData, so scope resolution and the
        // pending-movement merge still run.
        val overview = readCache(cacheKey = "stock_overview")
            ?.let { StockPayloadParser.parseOverview(it.payload) }
            ?: StockOverviewData()
        val resolvedScope = resolveScopeKey(selectedScopeKey, overview)
        // fetchMissing=false keeps this offline read from requesting missing images.
        val selectedItems = imageCacheManager.decorateItems(
            items = readCachedItemsForScope(scopeKey = resolvedScope),
            fetchMissing = false
        )
        // The cache key is built with offset 0, so a request for a later page still reads the
        // first-page entry for the same filters.
        val normalizedFilters = movementFilters.copy(offset = 0)
        val movementCacheKey = cacheMovementsKey(normalizedFilters)
        // Falls back to the most recent movements cache entry of any filter set
        val movementsEntry = readCache(cacheKey = movementCacheKey)
            ?: dao.getLatestCacheEntryByPrefix("stock_movements:")
        // Movements and filter options come from the same payload, so when the fallback entry is
        // used the options belong to that entry's filter set.
        val movementsResult = movementsEntry?.payload?.let { payload ->
            StockPayloadParser.parseMovements(payload).first to StockPayloadParser.parseMovementFilterOptions(payload)
        } ?: (emptyList<StockMovement>() to StockMovementFilterOptions())
        // Without the errors permission, discrepancies stay empty even if a cached entry exists.
        val discrepancies = if (permissions.adminAccess.stockOptions.errors) {
            readCache(cacheKey = "stock_discrepancies")
                ?.payload
                ?.let(StockPayloadParser::parseDiscrepancies)
                .orEmpty()
        } else {
            emptyList()
        }
        // Pending local movements are merged into the cached list so unsynced entries still appear
        // offline.
        val localMovements = mergeLocalPendingMovements(movementsResult.first, overview)
        return StockModuleSnapshot(
            permissions = permissions,
            overview = overview,
            selectedItems = selectedItems,
            movements = localMovements,
            movementFilterOptions = movementsResult.second,
            discrepancies = discrepancies,
            syncStatus = StockSyncStatus(
                state = StockSyncState.OFFLINE_LOCAL,
                message = "connexion impossible, mode local actif"
            ),
            isUsingCache = true,
            isRefreshing = false
        ).also { snapshot ->
            AppDebugLogger.success(
                tag = "StockRepository",
                action = "loadCachedSnapshot",
                startedNanos = startNanos,
                details = "scope=${resolvedScope} | items=${snapshot.selectedItems.size} | movements=${snapshot.movements.size} | discrepancies=${snapshot.discrepancies.size}"
            )
        }
    }

    suspend fun loadItemsForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean,
        fetchMissingImages: Boolean
    ): List<StockItem> {
        val startNanos = AppDebugLogger.start(
            tag = "StockRepository",
            action = "loadItemsForScope",
            details = "scope=$scopeKey | refresh=$refresh | allowCacheFallback=$allowCacheFallback | fetchMissingImages=$fetchMissingImages"
        )
        val cacheKey = cacheItemsKey(scopeKey = scopeKey)
        // This is null when scopeKey is "__global__" or not among the overview's stores.
        val scopeLabel = overview.stores.firstOrNull { store -> store.id == scopeKey }?.name
        val rawPayload = try {
            val payload = if (scopeKey == "__global__") {
                api.getGlobalItems(refresh = refresh)
            } else {
                api.getStoreItems(storeId = scopeKey, refresh = refresh)
            }
            // The raw payload is cached as soon as it arrives, before it is parsed.
            cache(cacheKey = cacheKey, payload = payload)
            payload
        } catch (apiError: ApiHttpException) {
            AppDebugLogger.failure(
                tag = "StockRepository",
                action = "loadItemsForScope",
                error = apiError,
                startedNanos = startNanos,
                details = "scope=$scopeKey"
            )
            throw apiError
        } catch (error: IOException) {
            AppDebugLogger.w(
                tag = "StockRepository",
                message = "loadItemsForScope remote unavailable | scope=$scopeKey | ${AppDebugLogger.describe(error)}",
                error = error
            )
            null
        }
        if (rawPayload != null) {
            val parsedItems = if (scopeKey == "__global__") {
                StockPayloadParser.parseItems(rawPayload)
            } else {
                // Store payloads get the store id and label as fallbacks. The label may be null.
                StockPayloadParser.parseItems(
                    raw = rawPayload,
                    fallbackScopeId = scopeKey,
                    fallbackScopeLabel = scopeLabel
                )
            }
            // Parsed items are cached per scope so the offline paths can read them back.
            cacheItemsForScope(scopeKey = scopeKey, items = parsedItems)
            return imageCacheManager.decorateItems(
                items = parsedItems,
                fetchMissing = fetchMissingImages
            ).also { result ->
                AppDebugLogger.success(
                    tag = "StockRepository",
                    action = "loadItemsForScope",
                    startedNanos = startNanos,
                    details = "scope=$scopeKey | count=${result.size} | source=server"
                )
            }
        }

        // When the remote is unreachable and fallback is disallowed, this returns an empty list
        // instead of throwing.
        if (!allowCacheFallback) {
            AppDebugLogger.w(
                tag = "StockRepository",
                message = "loadItemsForScope empty payload | scope=$scopeKey | usedCache=false"
            )
            return emptyList()
        }

        val fallback = imageCacheManager.decorateItems(
            items = readCachedItemsForScope(scopeKey = scopeKey),
            fetchMissing = false
        )
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadItemsForScope",
            startedNanos = startNanos,
            details = "scope=$scopeKey | count=${fallback.size} | source=cache"
        )
        return fallback
    }

}
