/*
 * Resolves the full image list for one article. It asks the api for photo URLs and uses the item's
 * own cache sources when that call fails or returns nothing. The chosen list is then cleaned. If
 * nothing remains, the item comes back unchanged; otherwise a copy pointing at the new URLs is
 * decorated with fetchMissing = true.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger

import java.io.IOException

internal suspend fun StockRepository.loadArticleImageGalleryItem(item: StockItem): StockItem {
    val startedAt = AppDebugLogger.start(
        tag = "StockRepository",
        action = "loadArticleImageGalleryItem",
        details = "articleNumber=${item.articleNumber}"
    )
    val fallbackSources = imageSourcesForCache(item)
    val remoteSources = try {
        val payload = api.getArticlePhotos(item.articleNumber)
        StockPayloadParser.parseArticlePhotoUrls(
            payload = payload,
            articleNumber = item.articleNumber
        )
    } catch (exception: IOException) {
        // A network failure is logged and treated as an empty response, so the fallback sources
        // take over.
        AppDebugLogger.w(
            tag = "StockRepository",
            message = "loadArticleImageGalleryItem gallery fallback | article=${item.articleNumber} | ${AppDebugLogger.describe(exception)}",
            throwable = exception
        )
        emptyList()
    }
    // The fallback applies only when the remote list is empty. Remote [" a.jpg ", "", "a.jpg"]
    // becomes ["a.jpg"], but remote [" "] ends up empty and returns the original item.
    val resolvedSources = remoteSources.ifEmpty { fallbackSources }
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .distinct()

    if (resolvedSources.isEmpty()) {
        AppDebugLogger.success(
            tag = "StockRepository",
            action = "loadArticleImageGalleryItem",
            startedAt = startedAt,
            details = "images=0"
        )
        return item
    }

    // The cached path fields are cleared so decorateItem rebuilds them for the new URL list, and
    // the first URL becomes the primary image.
    val enrichedItem = imageCacheManager.decorateItem(
        item.copy(
            imageUrl = resolvedSources.first(),
            cachedImagePath = "",
            imageUrls = resolvedSources,
            cachedImagePaths = emptyList()
        ),
        fetchMissing = true
    )
    AppDebugLogger.success(
        tag = "StockRepository",
        action = "loadArticleImageGalleryItem",
        startedAt = startedAt,
        details = "images=${enrichedItem.imageUrls.size}"
    )
    return enrichedItem
}
