/*
 * Wraps InstallationRepository so that calling run invokes its replayPendingActionsOnce suspend
 * function.
 */
package com.solbevan.mobile.data.repository

private class InstallationReplayStep(
    private val repository: InstallationRepository
) {
    suspend fun run() {
        repository.replayPendingActionsOnce()
    }
}
