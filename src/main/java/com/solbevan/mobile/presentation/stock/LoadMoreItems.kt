/*
 * Fetches the next page of stock items for the selected scope and merges it into the view model's
 * UI state. The visible list is rebuilt with the current search and sort. Any failure is logged
 * and sent as a toast event instead of being thrown.
 */
package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.flow.update

suspend fun StockViewModel.loadMoreItems(state: StockUiState) {
    // The next page is the current page plus one, but never below 2. A current page of 0 or 1
    // therefore both request page 2.
    val requestedPage = (state.itemPagination.page + 1).coerceAtLeast(2)
    val perfId = AppDebugLogger.start("StockViewModel", "loadMoreItems", "page=$requestedPage | currentCount=${state.allItems.size}")
    try {
        val page = repository.loadItemsPage(
            scopeKey = state.selectedScopeKey,
            overview = state.overview,
            request = buildItemListRequest(state, requestedPage),
        )
        _uiState.update {
            // Items are unique per article number and store.
            val mergedItems = (it.allItems + page.items).distinctBy { item -> "${item.articleNumber}|${item.storeId.orEmpty()}" }
            it.copy(
                allItems = mergedItems,
                items = applyItemFilterAndSort(mergedItems, it.searchQuery, it.sortOption, it.sortDirection),
                itemPagination = page.pagination,
                itemsHasMore = page.canLoadMore,
                totalItems = page.totalItems,
                filteredItemsCount = page.filteredItemsCount,
            )
        }
        AppDebugLogger.success("StockViewModel", "loadMoreItems", perfId, "pageItems=${page.items.size} | hasNext=${page.canLoadMore}")
    } catch (e: Exception) {
        AppDebugLogger.failure("StockViewModel", "loadMoreItems", perfId, e)
        _events.send(StockUiEvent.ToastMessage(e.message.orEmpty().ifBlank { "Chargement des articles impossible." }))
    }
}
