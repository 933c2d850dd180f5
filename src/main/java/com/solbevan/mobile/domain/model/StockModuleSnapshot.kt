/*
 * Collects the stock module's state in one value: permissions, overview, items, movements,
 * discrepancies, sync status and paging flags.
 */
package com.solbevan.mobile.domain.model

data class StockModuleSnapshot(
    val permissions: UserPermissions = UserPermissions(),
    val overview: StockOverviewData = StockOverviewData(),
    val selectedItems: List<StockItem> = emptyList(),
    val movements: List<StockMovement> = emptyList(),
    val movementFilterOptions: StockMovementFilterOptions = StockMovementFilterOptions(),
    val discrepancies: List<StockDiscrepancy> = emptyList(),
    val status: StockSyncStatus = StockSyncStatus(),
    val cacheOnly: Boolean = false,
    val canLoadMoreMovements: Boolean = false,
    val canLoadMoreItems: Boolean = false,
    val itemPagination: PaginationInfo = PaginationInfo(),
    val totalItems: Int = selectedItems.size,
    val filteredItemsCount: Int = selectedItems.size
)
