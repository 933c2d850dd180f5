/*
 * Room row holding one cached payload string per user and cache key, with its update time.
 */
package com.solbevan.mobile.data.local.offline

import androidx.room.Entity

@Entity(
    tableName = "offline_cache_entries",
    primaryKeys = ["ownerUserId", "cacheKey"],
)
data class OfflineCacheEntryEntity(
    val ownerUserId: Long,
    val cacheKey: String,
    val payload: String,
    val updatedAt: Long,
)
