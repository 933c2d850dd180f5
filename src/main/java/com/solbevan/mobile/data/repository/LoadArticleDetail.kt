/*
 * Builds a StockArticleDetail for one article, using the item with its image fields filled from
 * the cache and no download. Outside the global scope it returns the item with no store list. In
 * the global scope it fetches the article's stores from the api, caches the raw payload under an
 * article key and parses it. On IOException it uses the cached payload instead, or else stores
 * derived from the cached scopes.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockArticleDetail
import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger

import java.io.IOException

internal suspend fun StockRepository.loadArticleDetail(
    articleNumber: String,
    isGlobalScope: Boolean,
    item: StockItem
): StockArticleDetail {
    val startedAt = AppDebugLogger.start(
        tag = "StockRepository",
        action = "loadArticleDetail",
        details = "articleNumber=$articleNumber | global=$isGlobalScope"
    )
    // fetchMissing = false means no image is downloaded here. The same decorated item goes into
    // the detail on every return path.
    val sourceItem = imageCacheManager.decorateItem(item, fetchMissing = false)
    if (!isGlobalScope) {
        val result = StockArticleDetail(item = sourceItem)
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadArticleDetail",
            startedAt = startedAt,
            details = "stores=0 | scope=store"
        )
        return result
    }
    val cacheKey = cacheArticleStoresKey(articleNumber)
    // Only IOException is caught. Any other exception from the fetch, the cache write or parsing
    // reaches the caller.
    return try {
        val payload = api.getArticleStores(
            articleNumber = articleNumber,
            refresh = false
        )
        // The payload is cached before parsing, so a later failed call can read it back through
        // readCache with the same key.
        cache(
            cacheKey = cacheKey,
            payload = payload
        )
        val parsedStores = StockPayloadParser.parseArticleStores(payload)
        val result = StockArticleDetail(item = sourceItem, stores = parsedStores)
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadArticleDetail",
            startedAt = startedAt,
            details = "stores=${parsedStores.size} | scope=global"
        )
        result
    } catch (exception: IOException) {
        val cachedPayload = readCache(cacheKey = cacheKey)?.payload
        val cachedStores = cachedPayload?.let(StockPayloadParser::parseArticleStores)
        // A cached payload takes priority. deriveArticleStoresFromCachedScopes runs only when
        // readCache yields no payload.
        val deriviedStores = cachedStores ?: deriveArticleStoresFromCachedScopes(
            articleNumber = articleNumber,
            overview = null
        )
        val result = StockArticleDetail(item = sourceItem, stores = deriviedStores)
        AppDebugLogger.w(
            tag = "StockRepository",
            message = "loadArticleDetail fallback cache | stores=${deriviedStores.size} | ${AppDebugLogger.describe(exception)}",
            throwable = exception
        )
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadArticleDetail",
            startedAt = startedAt,
            details = "stores=${deriviedStores.size} | scope=global"
        )
        result
    }
}
