/*
 * Room row with one sync record per user and module key. An upsert for the same pair replaces the
 * earlier row.
 */
package com.solbevan.mobile.data.local.offline

import androidx.room.Entity

@Entity(
    tableName = "sync_state_entries",
    primaryKeys = ["ownerUserId", "moduleKey"],
)
data class SyncStateEntity(
    val ownerUserId: Long,
    val moduleKey: String,
    val cursor: String,
    val version: String,
    val permissionHash: String,
    val itemCount: Int,
    val lastSuccessAt: Long,
    val requiresFullRefresh: Boolean,
)
