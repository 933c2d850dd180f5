package com.solbevan.mobile.data.local.stock

import androidx.room.Entity

/**
 * List fields hold JSON text that defaults to an empty array; nullable prices keep "no value"
 * distinct from 0.0, and updatedAt must always be supplied.
 * One row per article in each scope: the key (scopeKey, articleNumber) is the one the DAO's
 * REPLACE upsert matches on and MIGRATION_1_2 creates.
 */
@Entity(tableName = "stock_item_cache_entries", primaryKeys = ["scopeKey", "articleNumber"])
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
