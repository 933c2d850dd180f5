/*
 * Records one queued stock action with its type, sync status, timestamps and optional error and
 * payload summaries.
 */
package com.solbevan.mobile.domain.model

data class PendingStockAction(
    val id: Long,
    val actionType: PendingStockActionType,
    val status: PendingStockActionStatus,
    val createdAt: Long,
    val updatedAt: Long,
    val errorMessage: String = "",
    val payloadSummary: String = "",
)
