/*
 * Appends the next page of stock movements to the UI state. Fetched movements get images from the
 * known items and are merged by id. Any error is logged and sent as a toast event.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.flow.update

suspend fun StockViewModel.loadMoreMovements(state: StockUiState) {
    val perfId = AppDebugLogger.start("StockViewModel", "loadMoreMovements", "currentCount=${state.movements.size}")
    try {
        // Locally pending movements are not counted in the remote offset.
        val remoteOffset = state.movements.count { it.pendingLocal.not() }
        // For example, 25 loaded movements with 5 pending locally request offset 20.
        val (page, hasMore) = repository.loadMovementPage(
            state.movementFilters.copy(offset = remoteOffset),
        )
        _uiState.update {
            val normalizedPage = page.withKnownItemImages(it.allItems)
            // Existing movements come first, so an id that is already present keeps its current
            // entry, pending ones included.
            val mergedMovements = (it.movements + normalizedPage).distinctBy { movement -> movement.id }
            it.copy(
                movements = mergedMovements,
                movementsHasMore = hasMore,
            )
        }
        AppDebugLogger.success("StockViewModel", "loadMoreMovements", perfId, "page=${page.size} | hasMore=$hasMore")
    } catch (e: Exception) {
        AppDebugLogger.failure("StockViewModel", "loadMoreMovements", perfId, e)
        _events.send(StockUiEvent.ToastMessage(e.message.orEmpty().ifBlank { "Chargement des mouvements impossible." }))
    }
}
