/*
 * Room row for one queued stock action: typed payload, status, timestamps, attempt count and last
 * error; id 0 lets Room assign the key.
 */
package com.solbevan.mobile.data.local.stock

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "pending_stock_actions")
data class PendingStockActionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val actionType: String,
    val payload: String,
    val status: String,
    val createdAt: Long,
    val updatedAt: Long,
    val attemptCount: Int,
    val errorMessage: String,
)
