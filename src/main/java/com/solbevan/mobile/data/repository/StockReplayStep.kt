/*
 * Wraps StockRepository so that calling run invokes its replayPendingActionsOnce suspend function.
 */
package com.solbevan.mobile.data.repository

private class StockReplayStep(
    private val repository: StockRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
