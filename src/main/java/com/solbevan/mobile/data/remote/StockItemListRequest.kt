/*
 * Paging, search, sort and resiliation filter for item lists; buildItemsQuery clamps page and
 * pageSize.
 */
package com.solbevan.mobile.data.remote

data class StockItemListRequest(
    val page: Int = 1,
    val pageSize: Int = 100,
    val query: String = "",
    val sortBy: String = "articleNumber",
    val sortOrder: String = "asc",
    val resiliation: String = "all"
)
