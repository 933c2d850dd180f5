/*
 * Room row holding one payload per unique cacheKey, stamped with the time it was written.
 */
package com.solbevan.mobile.data.local.stock

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stock_cache_entries")
data class StockCacheEntryEntity(
    @PrimaryKey val cacheKey: String,
    val payload: String,
    val updatedAt: Long,
)
