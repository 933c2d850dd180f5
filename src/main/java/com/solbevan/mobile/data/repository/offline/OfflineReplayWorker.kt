/*
 * Replays queued offline actions for six feature areas in one background job and turns their
 * outcomes into a WorkManager result. doWork builds one session manager and one remote API service
 * and shares them across six repositories. It then calls replayPendingActionsOnce on each of them
 * in a fixed sequence, waiting for each call before starting the next. Every repository runs even
 * if an earlier one asked to retry, and the worker decides only after all six have returned. Any
 * SHOULD_RETRY yields retry and anything else yields success; the log line records all six
 * outcomes either way.
 */
package com.solbevan.mobile.data.repository.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.InstallationRepository
import com.solbevan.mobile.data.repository.LeaveRequestRepository
import com.solbevan.mobile.data.repository.TechnicianInterventionRepository
import com.solbevan.mobile.data.repository.TechnicianMaintenanceRepository
import com.solbevan.mobile.data.repository.TechnicianSafetyStudyRepository
import com.solbevan.mobile.data.repository.TechnicianWorkOrderRepository
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger

class OfflineReplayWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): androidx.work.ListenableWorker.Result {
        val trace = AppDebugLogger.start(TAG, "doWork")
        // Each run creates its own SessionManager and RemoteApiService, and the same two instances
        // are passed to every repository below.
        val sessionManager = SessionManager(applicationContext)
        val api = RemoteApiService()

        val leaveRepository = LeaveRequestRepository(applicationContext, api, sessionManager)
        // Leave requests replay first and safety studies last, so this sequence is the order of
        // the replay calls within one run.
        val leaveOutcome = leaveRepository.replayPendingActionsOnce()
        val installationRepository = InstallationRepository(applicationContext, api, sessionManager)
        val installationOutcome = installationRepository.replayPendingActionsOnce()
        val technicianMaintenanceOutcome = TechnicianMaintenanceRepository(applicationContext, api, sessionManager).replayPendingActionsOnce()
        val technicianInterventionOutcome = TechnicianInterventionRepository(applicationContext, api, sessionManager).replayPendingActionsOnce()
        val technicianWorkOrderOutcome = TechnicianWorkOrderRepository(applicationContext, api, sessionManager).replayPendingActionsOnce()
        val technicianSafetyStudyOutcome = TechnicianSafetyStudyRepository(applicationContext, api, sessionManager).replayPendingActionsOnce()

        // A single SHOULD_RETRY is enough to fail the run. For example, if five outcomes are fine
        // and only work orders return SHOULD_RETRY, the result is still retry. The next attempt
        // then calls all six repositories again, not only the one that asked to retry.
        val hasRetry = leaveOutcome == OfflineReplayOutcome.SHOULD_RETRY ||
            installationOutcome == OfflineReplayOutcome.SHOULD_RETRY ||
            technicianMaintenanceOutcome == OfflineReplayOutcome.SHOULD_RETRY ||
            technicianInterventionOutcome == OfflineReplayOutcome.SHOULD_RETRY ||
            technicianWorkOrderOutcome == OfflineReplayOutcome.SHOULD_RETRY ||
            technicianSafetyStudyOutcome == OfflineReplayOutcome.SHOULD_RETRY

        return if (hasRetry) {
            AppDebugLogger.success(
                TAG,
                "doWork",
                trace,
                "result=retry | leave=$leaveOutcome | installation=$installationOutcome | maintenance=$technicianMaintenanceOutcome | intervention=$technicianInterventionOutcome | workOrder=$technicianWorkOrderOutcome | safetyStudy=$technicianSafetyStudyOutcome"
            )
            // retry hands rescheduling to WorkManager, which applies the backoff policy of the
            // work request.
            androidx.work.ListenableWorker.Result.retry()
        } else {
            AppDebugLogger.success(
                TAG,
                "doWork",
                trace,
                "result=success | leave=$leaveOutcome | installation=$installationOutcome | maintenance=$technicianMaintenanceOutcome | intervention=$technicianInterventionOutcome | workOrder=$technicianWorkOrderOutcome | safetyStudy=$technicianSafetyStudyOutcome"
            )
            androidx.work.ListenableWorker.Result.success()
        }
    }

    private companion object {
        const val TAG = "OfflineReplayWorker"
    }
}
