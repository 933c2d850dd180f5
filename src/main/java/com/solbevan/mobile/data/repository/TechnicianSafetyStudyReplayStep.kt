/*
 * Wraps TechnicianSafetyStudyRepository so that calling run invokes its replayPendingActionsOnce
 * suspend function.
 */
package com.solbevan.mobile.data.repository

private class TechnicianSafetyStudyReplayStep(
    private val repository: TechnicianSafetyStudyRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
