/*
 * Loads every item page for the selected scope, "__global__" and each store, then preloads item
 * images for each scope that returned items, and logs the number of scopes visited.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.util.AppDebugLogger

suspend fun StockRepository.warmOfflineCaches(
    selectedScopeKey: String,
    overview: StockOverviewData,
    fetchAllImages: Boolean,
    forceRefresh: Boolean
) {
    val start = AppDebugLogger.start(
        tag = "StockRepository",
        action = "warmOfflineCaches",
        details = "selectedScope=$selectedScopeKey | stores=${overview.stores.size} | fetchAllImages=$fetchAllImages | forceRefresh=$forceRefresh"
    )
    // The selected scope goes first; distinct makes a selected scope equal to "__global__" or to a
    // store id load only once.
    val orderedScopes = (listOf(selectedScopeKey, "__global__") + overview.stores.map { it.id })
        .distinct()
    orderedScopes.forEach { scopeKey ->
        val items = loadAllItemsPagesForScope(
            scopeKey,
            overview,
            forceRefresh,
            true,
            false,
        )
        // Scopes with no items skip image preloading entirely.
        if (items.isNotEmpty()) {
            // With fetchAllImages the requested count equals the item count; otherwise it is 12,
            // so a scope of 40 items asks for 12.
            val preloadCount = if (fetchAllImages) items.size else 12
            preloadItemImages(items, preloadCount)
        }
    }
    AppDebugLogger.success(
        tag = "StockRepository",
        action = "warmOfflineCaches",
        startedAt = start,
        details = "warmedScopes=${orderedScopes.size} | fetchAllImages=$fetchAllImages"
    )
}
