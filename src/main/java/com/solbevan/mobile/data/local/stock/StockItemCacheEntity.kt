package com.solbevan.mobile.data.local.stock

/**
 * List fields hold JSON text that defaults to an empty array; nullable prices keep "no value"
 * distinct from 0.0, and updatedAt must always be supplied.
 */
data class StockItemCacheEntity(
    val scopeKey: String,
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
    val referencesJson: String = "[]",
    val imageUrl: String = "",
    val imageUrlsJson: String = "[]",
    val storeId: String? = null,
    val storeName: String? = null,
    val discrepancy: Double? = null,
    val updatedAt: Long
)
