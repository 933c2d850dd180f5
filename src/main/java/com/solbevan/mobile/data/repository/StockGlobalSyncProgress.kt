/*
 * Pairs a fractional progress value with a detail text for stock sync.
 */
package com.solbevan.mobile.data.repository

data class StockGlobalSyncProgress(
    val fraction: Float,
    val detail: String
)
