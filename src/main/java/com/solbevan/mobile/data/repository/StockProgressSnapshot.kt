package com.solbevan.mobile.data.repository

// Forwards stock sync progress to the overall progress callback.
internal class StockProgressSnapshot(
    private val reportProgress: (detail: String, fraction: Float) -> Unit
) : (StockGlobalSyncProgress) -> Unit {
    /**
     * Detail and fraction pass through unchanged, with no rescaling.
     */
    override fun invoke(stockProgress: StockGlobalSyncProgress) {
        reportProgress(stockProgress.detail, stockProgress.fraction)
    }
}
