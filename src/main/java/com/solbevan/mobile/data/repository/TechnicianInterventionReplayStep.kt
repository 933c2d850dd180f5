/*
 * Wraps TechnicianInterventionRepository so that calling run invokes its replayPendingActionsOnce
 * suspend function.
 */
package com.solbevan.mobile.data.repository

private class TechnicianInterventionReplayStep(
    private val repository: TechnicianInterventionRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
