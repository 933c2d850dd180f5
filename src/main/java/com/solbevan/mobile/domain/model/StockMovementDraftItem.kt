/*
 * Holds one draft stock movement line; quantity stays text, and every image field defaults to
 * empty.
 */
package com.solbevan.mobile.domain.model

data class StockMovementDraftItem(
    val articleNumber: String,
    val articleName: String,
    val quantity: String,
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList()
)
