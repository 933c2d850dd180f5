/*
 * Wraps TechnicianWorkOrderRepository so that calling run invokes its replayPendingActionsOnce
 * suspend function.
 */
package com.solbevan.mobile.data.repository

private class TechnicianWorkOrderReplayStep(
    private val repository: TechnicianWorkOrderRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
