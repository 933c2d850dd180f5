/*
 * Decorates up to limit stock items with cached image data, fetching any missing images. It logs
 * how many items were processed and how many ended up with an image.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger

suspend fun StockRepository.preloadItemImages(
    items: List<StockItem>,
    limit: Int
): List<StockItem> {

    // Empty input returns before a log entry is started.
    if (items.isEmpty()) return emptyList()

    val logger = AppDebugLogger.start(
        "StockRepository",
        "preloadItemImages",
        "items=${items.size} | limit=$limit"
    )

    // Only the first limit items are decorated and returned, and the rest are dropped. A limit
    // above the list size keeps every item, and a negative limit makes take throw.
    val decorated = imageCacheManager.decorateItems(
        items = items.take(limit),
        fetchMissing = true
    )

    // Items with a cached file or an inline data URI count as having an image.
    AppDebugLogger.success(
        "StockRepository",
        "preloadItemImages",
        logger,
        "processed=${decorated.size} | imageCount=${decorated.count { it.cachedImagePath.isNotBlank() || it.imageUrl.startsWith("data:image/") }}"
    )

    return decorated

}
