package com.solbevan.mobile.presentation.stock

import com.solbevan.mobile.domain.model.StockModuleSnapshot

internal fun StockUiState.withSnapshot(snapshot: StockModuleSnapshot): StockUiState {
    // allItems also takes snapshot.selectedItems, so both lists start equal; every state field not
    // listed here keeps its current value.
    return copy(
        permissions = snapshot.permissions,
        overview = snapshot.overview,
        selectedStatusFilter = snapshot.status,
        selectedItems = snapshot.selectedItems,
        allItems = snapshot.selectedItems,
        itemPagination = snapshot.itemPagination,
        canLoadMoreItems = snapshot.canLoadMoreItems,
        itemsTotalCount = snapshot.totalItems,
        itemsInCurrentView = snapshot.filteredItemsCount,
        movementFilterOptions = snapshot.movementFilterOptions,
        movements = snapshot.movements,
        canLoadMoreMovements = snapshot.canLoadMoreMovements,
        discrepancies = snapshot.discrepancies,
    )
}
