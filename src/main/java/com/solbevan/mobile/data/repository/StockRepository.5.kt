package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.remote.StockApiService
import com.solbevan.mobile.data.remote.StockItemListRequest
import com.solbevan.mobile.domain.model.PaginationInfo
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockItemsPage
import com.solbevan.mobile.domain.model.StockOverviewData
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException

class StockRepository(
    private val api: StockApiService,
    private val imageCacheManager: StockImageCacheManager
) {
    /**
     * Fetches every page for the scope in article-number order, 100 per request, and returns the
     * combined list without duplicates.
     */
    suspend fun loadAllItemsPagesForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean = true,
        fetchMissingImages: Boolean = true
    ): List<StockItem> {
        val startMs = AppDebugLogger.start(
            TAG,
            "loadAllItemsPagesForScope",
            "scope=$scopeKey | refresh=$refresh"
        )
        val allItems = mutableListOf<StockItem>()
        var nextPage = 1

        while (true) {
            // Only the first page may force a refresh or fall back to the local cache.
            val page = loadItemsPageForScope(
                scopeKey = scopeKey,
                overview = overview,
                refresh = refresh && nextPage == 1,
                allowCacheFallback = allowCacheFallback && nextPage == 1,
                fetchMissingImages = fetchMissingImages,
                request = StockItemListRequest(
                    nextPage,
                    100,
                    "",
                    "articleNumber",
                    "asc",
                    "all"
                ),
                replaceExistingCache = false
            )
            allItems += page.items
            // The empty-page check also ends the loop if the server keeps reporting more pages but
            // sends nothing.
            if (!page.canLoadMore || page.items.isEmpty()) {
                val deduplicated = allItems
                    .distinctBy { "${it.articleNumber}|${it.storeId.orEmpty()}" }
                AppDebugLogger.success(
                    TAG,
                    "loadAllItemsPagesForScope",
                    startMs,
                    "scope=$scopeKey | count=${deduplicated.size} | pages=${nextPage}"
                )
                return deduplicated
            }
            nextPage += 1
        }
    }

    private suspend fun loadItemsPageForScope(
        scopeKey: String,
        overview: StockOverviewData,
        refresh: Boolean,
        allowCacheFallback: Boolean = true,
        fetchMissingImages: Boolean = true,
        request: StockItemListRequest? = null,
        replaceExistingCache: Boolean = false
    ): StockItemsPage {
        // Without a request, the whole scope is loaded in one call and wrapped as a single page.
        if (request == null) {
            val items = loadItemsForScope(
                scopeKey = scopeKey,
                overview = overview,
                refresh = refresh,
                allowCacheFallback = allowCacheFallback,
                fetchMissingImages = fetchMissingImages
            )
            return StockItemsPage(
                items,
                PaginationInfo.singlePage(items.size),
                items.size,
                items.size
            )
        }

        val startMs = AppDebugLogger.start(
            TAG,
            "loadItemsPageForScope",
            "scope=$scopeKey | refresh=$refresh | page=${request.page} | pageSize=${request.pageSize} | query=${request.query}"
        )
        val cacheKey = cacheItemsKey(scopeKey)
        val fallbackStoreName = overview.stores.find { it.id == scopeKey }?.name
        val remotePayload = try {
            // "__global__" selects the global endpoint. Any other key is passed as a store ID.
            val response = if (scopeKey != "__global__") {
                api.getStoreItems(scopeKey, refresh, request)
            } else {
                api.getGlobalItems(refresh, request)
            }
            // The raw response is cached under a key that includes every request parameter, so
            // each page, size, query and sort combination is stored separately.
            cache("$cacheKey:page:${request.page}:${request.pageSize}:${request.query}:${request.sortBy}:${request.sortOrder}:${request.resiliation}", response)
            response
        } catch (error: ApiHttpException) {
            AppDebugLogger.failure(TAG, "loadItemsPageForScope", startMs, error, "scope=$scopeKey")
            throw error
        } catch (error: IOException) {
            AppDebugLogger.w(TAG, "loadItemsPageForScope remote unavailable | scope=$scopeKey | ${AppDebugLogger.describe(error)}", error)
            null
        }

        if (remotePayload != null) {
            val page = if (scopeKey == "__global__") {
                StockPayloadParser.parseItemsPage(remotePayload)
            } else {
                StockPayloadParser.parseItemsPage(remotePayload, scopeKey, fallbackStoreName)
            }
            cacheItemsForScope(
                scopeKey = scopeKey,
                items = page.items,
                replaceExisting = replaceExistingCache
            )
            val decorated = page.copy(
                items = imageCacheManager.decorateItems(
                    page.items,
                    fetchMissingImages
                )
            )
            AppDebugLogger.success(
                TAG,
                "loadItemsPageForScope",
                startMs,
                "scope=$scopeKey | count=${decorated.items.size}/${decorated.filteredItemsCount} | source=server | hasNext=${decorated.canLoadMore}"
            )
            return decorated
        }

        // When the remote is unreachable and fallback is off, the caller gets an empty page.
        if (!allowCacheFallback) {
            AppDebugLogger.w(TAG, "loadItemsPageForScope empty payload | scope=$scopeKey | usedCache=false")
            return StockItemsPage()
        }

        val cachedItems = readCachedItemsForScope(scopeKey)
        val filtered = StockPayloadParser.filterAndSortItems(
            cachedItems,
            request.query,
            request.sortBy.toStockSortOption(),
            request.sortOrder.toStockSortDirection()
        )
        // The page size is clamped to 50..300 and only the first slice is returned. For example,
        // 20 takes 50 items and 500 takes 300.
        val paged = filtered.take(request.pageSize.coerceIn(50, 300))
        // The cache path never fetches missing images, whatever the caller asked for.
        val decorated = imageCacheManager.decorateItems(paged, false)
        return StockItemsPage(
            decorated,
            PaginationInfo.singlePage(decorated.size),
            decorated.size,
            decorated.size
        ).also {
            AppDebugLogger.success(TAG, "loadItemsPageForScope", startMs, "scope=$scopeKey | count=${decorated.size} | source=cache")
        }
    }

    companion object {
        private const val TAG = "StockRepository"
    }
}
