/*
 * One page of stock items, with pagination and both counts defaulting from the item list's size
 * when omitted.
 */
package com.solbevan.mobile.domain.model

data class StockItemsPage(
    val items: List<StockItem> = emptyList(),
    val pagination: PaginationInfo = PaginationInfo.singlePage(items.size),
    val totalItems: Int = items.size,
    val filteredItemsCount: Int = items.size
) {
    val canLoadMore: Boolean get() = pagination.hasNextPage
}
