/*
 * Sync states a queued stock action can be in, held by PendingStockAction.status.
 */
package com.solbevan.mobile.domain.model

enum class PendingStockActionStatus {
    PENDING,
    SYNCED,
    BUSINESS_ERROR,
}
