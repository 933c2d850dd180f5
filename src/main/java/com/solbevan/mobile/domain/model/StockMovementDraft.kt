/*
 * Holds the editable state of a stock movement being composed; its type defaults to ENTRY while
 * typeSelected stays false.
 */
package com.solbevan.mobile.domain.model

/**
 * Quantity is kept as text and starts at "1"; store ids default to empty strings rather than null.
 */
data class StockMovementDraft(
    val type: StockMovementType = StockMovementType.ENTRY,
    val typeSelected: Boolean = false,
    val sourceStoreId: String = "",
    val destinationStoreId: String = "",
    val articleNumber: String = "",
    val articleName: String = "",
    val quantity: String = "1",
    val selectedArticles: List<StockMovementDraftItem> = emptyList(),
    val isPickingArticle: Boolean = false,
    val createNewArticle: Boolean = false,
    val articleDraft: StockArticleDraft = StockArticleDraft()
)
