/*
 * Holds one article's stock record: quantity plus optional prices, shelf location, classification,
 * references, images and store; only articleNumber, name and quantity lack defaults.
 */
package com.solbevan.mobile.domain.model

/**
 * Absent numbers and store fields default to null; absent text and lists default to empty.
 */
data class StockItem(
    val articleNumber: String,
    val name: String,
    val quantity: Double,
    val minimumQuantity: Double? = null,
    val purchasePrice: Double? = null,
    val salePrice: Double? = null,
    val lastPrice: Double? = null,
    val zone: String = "",
    val shelf: String = "",
    val family: String = "",
    val subFamily: String = "",
    val description: String = "",
    val references: List<String> = emptyList(),
    val imageUrl: String = "",
    val cachedImagePath: String = "",
    val imageUrls: List<String> = emptyList(),
    val cachedImagePaths: List<String> = emptyList(),
    val storeId: String? = null,
    val storeName: String? = null,
    val discrepancy: Double? = null
)
