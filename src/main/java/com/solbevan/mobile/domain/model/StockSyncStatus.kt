/*
 * Pairs a sync state with message text, defaulting to IDLE and empty.
 */
package com.solbevan.mobile.domain.model

data class StockSyncStatus(
    val state: StockSyncState = StockSyncState.IDLE,
    val message: String = ""
)
