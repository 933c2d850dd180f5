/*
 * Pairs a stock item with its per-store shares and an edit permission that defaults to false.
 */
package com.solbevan.mobile.domain.model

data class StockArticleDetail(
    val item: StockItem,
    val stores: List<StockArticleStoreShare> = emptyList(),
    val canEdit: Boolean = false
)
