/*
 * Room row for one queued offline action of a user. An id of 0 lets Room assign the key, and the
 * error text and attempt count start empty and zero.
 */
package com.solbevan.mobile.data.local.offline

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_offline_actions")
data class PendingOfflineActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val ownerUserId: Long,
    val actionType: String,
    val payload: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val errorMessage: String = "",
    val attemptCount: Int = 0,
)
