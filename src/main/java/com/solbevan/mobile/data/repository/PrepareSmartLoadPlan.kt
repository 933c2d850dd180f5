/*
 * Decides how the stock screen should load: whether a cached snapshot can be shown right away and
 * whether a network refresh is still needed. It reads the overview, items, movements and (with
 * permission) discrepancy caches, then judges the selected tab by three things: whether its
 * required cache exists, whether its core caches are complete, and how old the oldest relevant
 * entry is. Pending actions or an age over 15 minutes force a refresh. The snapshot is loaded only
 * when the required cache is present. The resulting plan is logged together with the scope
 * resolved from the cached overview.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockMovementFilters
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.domain.model.StockTab
import com.solbevan.mobile.domain.model.UserPermissions
import com.solbevan.mobile.util.AppDebugLogger

internal class PrepareSmartLoadPlan(
    private val repository: StockRepository,
    private val selectedScopeKey: String,
    private val selectedTab: StockTab,
    private val movementFilters: StockMovementFilters,
    private val permissions: UserPermissions,
) {
    suspend operator fun invoke(): StockSmartLoadPlan {
        val startedAt = AppDebugLogger.start(
            "StockRepository",
            "prepareSmartLoadPlan",
            "scope=$selectedScopeKey | tab=${selectedTab.name} | filters=${repository.cacheMovementsKey(movementFilters)}",
        )
        val now = System.currentTimeMillis()
        val overviewEntry = repository.readCache("stock_overview")
        // With no overview entry, an empty StockOverviewData is used so that scope resolution can
        // still run.
        val cachedOverview = overviewEntry?.let { StockPayloadParser.parseOverview(it.payload) } ?: StockOverviewData()
        val resolvedScopeKey = repository.resolveScopeKey(selectedScopeKey, cachedOverview)
        val itemsUpdatedAt = repository.dao.getCacheUpdatedAt(repository.cacheItemsKey(resolvedScopeKey))
        // The lookup uses offset 0 so the first-page entry is found whatever page is currently
        // shown; if that is missing, the newest entry for any movement filters is accepted
        // instead.
        val movementsEntry = repository.readCache(repository.cacheMovementsKey(movementFilters.copy(offset = 0))) ?: repository.dao.getLatestCacheEntryByPrefix("stock_movements:")
        // Without the errors permission the discrepancy cache is never read, so the ERRORS tab
        // then counts as ready and complete.
        val discrepanciesEntry = if (permissions.adminAccess.stockOptions.errors) {
            repository.readCache("stock_discrepancies")
        } else {
            null
        }
        val requiredCacheReady = when (selectedTab) {
            StockTab.OVERVIEW -> itemsUpdatedAt != null
            StockTab.MOVEMENTS -> movementsEntry != null
            StockTab.ERRORS -> !(permissions.adminAccess.stockOptions.errors && discrepanciesEntry == null)
        }
        val missingCoreCaches = when (selectedTab) {
            StockTab.OVERVIEW -> overviewEntry == null || itemsUpdatedAt == null
            StockTab.MOVEMENTS -> movementsEntry == null
            StockTab.ERRORS -> permissions.adminAccess.stockOptions.errors && discrepanciesEntry == null
        }
        // Age of the oldest cache entry relevant to the selected tab
        val cacheAgeMs = when (selectedTab) {
            // Example: overview stored 20 minutes ago and items 5 minutes ago gives 1,200,000 ms;
            // timestamps in the future clamp to 0.
            StockTab.OVERVIEW -> listOfNotNull(overviewEntry?.updatedAt, itemsUpdatedAt)
            StockTab.MOVEMENTS -> listOfNotNull(movementsEntry?.updatedAt, overviewEntry?.updatedAt)
            StockTab.ERRORS -> listOfNotNull(discrepanciesEntry?.updatedAt, overviewEntry?.updatedAt)
        }.minOrNull()?.let { (now - it).coerceAtLeast(0L) }
        val hasPendingActions = repository.dao.getPendingActions("PENDING").isNotEmpty()
        // With no timestamps, cacheAgeMs is null and counts as Long.MAX_VALUE, so it is treated as
        // stale; the limit is 900,000 ms.
        val needsFreshData = !requiredCacheReady || missingCoreCaches || hasPendingActions || (cacheAgeMs ?: Long.MAX_VALUE) > 15 * 60 * 1000L
        // The snapshot is loaded with the unresolved selectedScopeKey, not resolvedScopeKey.
        val seededSnapshot = if (!requiredCacheReady) null else repository.loadCachedSnapshot(permissions, selectedScopeKey, movementFilters)
        val resolvedPlan = StockSmartLoadPlan(
            snapshot = seededSnapshot,
            shouldRefresh = needsFreshData,
            cacheAgeMs = cacheAgeMs,
            reason = when {
                // The order sets priority: for OVERVIEW with items cached but no overview entry
                // and no pending actions, the reason is "cache_incomplete".
                !requiredCacheReady -> "cache_missing"
                hasPendingActions -> "pending_actions"
                missingCoreCaches -> "cache_incomplete"
                (cacheAgeMs ?: Long.MAX_VALUE) > 15 * 60 * 1000L -> "cache_stale"
                else -> "cache_recent"
            },
        )
        AppDebugLogger.success(
            "StockRepository",
            "prepareSmartLoadPlan",
            startedAt,
            "resolvedScope=$resolvedScopeKey | hasSnapshot=${resolvedPlan.snapshot != null} | shouldRefresh=${resolvedPlan.shouldRefresh} | cacheAgeMs=${resolvedPlan.cacheAgeMs ?: -1L} | reason=${resolvedPlan.reason}",
        )
        return resolvedPlan
    }
}
