/*
 * Wraps LeaveRequestRepository so that calling run invokes its replayPendingActionsOnce suspend
 * function.
 */
package com.solbevan.mobile.data.repository

private class LeaveRequestReplayStep(
    private val repository: LeaveRequestRepository,
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
