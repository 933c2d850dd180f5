/*
 * Returns the cached items that a stock movement can choose from, decorated from the image cache
 * without downloading.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockItem
import com.solbevan.mobile.domain.model.StockMovementType

internal suspend fun StockRepository.loadCachedMovementArticleOptions(
    movementType: StockMovementType,
    sourceStoreId: String
): List<StockItem> {
    // ENTRY reads the "__global__" scope, while EXIT and TRANSFER read the source store. A blank
    // store id returns an empty list.
    val targetScopeId = when (movementType) {
        StockMovementType.ENTRY -> "__global__"
        StockMovementType.EXIT,
        StockMovementType.TRANSFER -> sourceStoreId
    }.takeIf { it.isNotBlank() } ?: return emptyList()
    return imageCacheManager.decorateItems(
        items = readCachedItemsForScope(targetScopeId),
        fetchMissing = false
    )
}
