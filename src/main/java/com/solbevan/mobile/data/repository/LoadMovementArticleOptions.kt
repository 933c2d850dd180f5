/*
 * Picks the stock items a movement can offer, based on the movement type. Entries read the global
 * scope, while exits and transfers read the source store's scope. Each load passes the same
 * options: no refresh, cache fallback allowed and no image fetching. Each successful load is
 * logged against the logger handle opened at the start.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovementType
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.util.AppDebugLogger

suspend fun StockRepository.loadMovementArticleOptions(
    movementType: StockMovementType,
    sourceStoreId: String,
    overview: StockOverviewData
): List<StockItem> {
    // The handle returned here is passed to each success call so that the start and success
    // entries are paired.
    val operationLogger = AppDebugLogger.start("StockRepository", "loadMovementArticleOptions", "type=${movementType.name} | sourceStoreId=$sourceStoreId")
    val result = when (movementType) {
        // Entries use the fixed scope key "__global__", so sourceStoreId has no effect on them.
        StockMovementType.ENTRY -> loadItemsForScope(
            scopeKey = "__global__",
            overview = overview,
            refresh = false,
            allowCacheFallback = true,
            fetchMissingImages = false
        ).also { items ->
            AppDebugLogger.success(
                "StockRepository",
                "loadMovementArticleOptions",
                operationLogger,
                "count=${items.size} | source=global"
            )
        }

        StockMovementType.EXIT,
        StockMovementType.TRANSFER -> {
            // With a blank source store this returns an empty list without calling
            // loadItemsForScope, and no success entry follows the started log.
            if (sourceStoreId.isBlank()) {
                emptyList()
            } else {
                loadItemsForScope(
                    scopeKey = sourceStoreId,
                    overview = overview,
                    refresh = false,
                    allowCacheFallback = true,
                    fetchMissingImages = false
                ).also { items ->
                    AppDebugLogger.success(
                        "StockRepository",
                        "loadMovementArticleOptions",
                        operationLogger,
                        "count=${items.size} | sourceStoreId=$sourceStoreId"
                    )
                }
            }
        }
    }

    return result
}
