/*
 * Wraps TechnicianMaintenanceRepository so that calling run invokes its replayPendingActionsOnce
 * suspend function.
 */
package com.solbevan.mobile.data.repository

private class TechnicianMaintenanceReplayStep(
    private val repository: TechnicianMaintenanceRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
