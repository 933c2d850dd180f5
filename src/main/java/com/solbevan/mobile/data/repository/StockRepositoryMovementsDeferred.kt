/*
 * Fetches movements for a filter request and returns the parsed movements, a has-more flag and
 * filter options, all taken from one payload.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.StockMovement
import com.solbevan.mobile.domain.model.StockMovementFilterOptions
import com.solbevan.mobile.domain.model.StockMovementFilters

internal suspend fun StockRepository.loadMovementsDeferred(
    movementRequest: StockMovementFilters,
    forceRefresh: Boolean
): Triple<List<StockMovement>, Boolean, StockMovementFilterOptions> {
    val payload = api.getMovements(movementRequest, forceRefresh)
    // Caching happens before parsing, so the raw payload is stored even if parsing later throws.
    cache(cacheMovementsKey(movementRequest), payload)
    val (movements, hasMore) = StockPayloadParser.parseMovements(payload)
    return Triple(movements, hasMore, StockPayloadParser.parseMovementFilterOptions(payload))
}
