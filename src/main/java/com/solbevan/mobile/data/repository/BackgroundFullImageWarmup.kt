/*
 * Logs the start of a warmup pass over the scoped item lists, turns those items into image
 * candidates, passes them to the repository's warming step, and logs success with the scope,
 * candidate and cached-image counts.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.util.AppDebugLogger

internal suspend fun StockRepository.backgroundFullImageWarmup(
    scopedItems: Map<String, List<StockItem>>
) {
    val startedAt = AppDebugLogger.start(
        tag = "StockRepository",
        action = "backgroundFullImageWarmup",
        details = "scopes=${scopedItems.size}"
    )
    val candidates = buildImageWarmupCandidates(scopedItems)
    val cachedCount = warmImageCandidates(candidates)
    AppDebugLogger.success(
        tag = "StockRepository",
        action = "backgroundFullImageWarmup",
        startedAt = startedAt,
        details = "scopes=${scopedItems.size} | imageCandidates=${candidates.size} | cachedImages=$cachedCount"
    )
}
