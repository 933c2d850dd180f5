/*
 * Runs as a WorkManager job that checks the signed-in technician's pending interventions and posts
 * one notification when any pending id has been neither seen nor notified. It reads the user and
 * token from SessionManager and ends with success early when either is missing or intervention
 * access is off. It then fetches pending items through the repository and asks
 * TechnicianInterventionBackgroundState which ids are new. After notifying, it marks those ids as
 * notified and saves the pending count. HTTP 401 and 403 end the run as success, while other
 * errors return retry.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.shared.TechnicianInterventionNotifier
import com.solbevan.mobile.util.AppDebugLogger

class TechnicianInterventionBackgroundWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): Result {
        val startedAt = AppDebugLogger.start(TAG, "doWork")
        val context = applicationContext
        val sessionManager = SessionManager(context)
        val user = sessionManager.getCurrentUser()
        val token = sessionManager.getAuthToken()
        // Returning success here means WorkManager schedules no retry when nobody is signed in.
        if (user == null || token.isBlank()) {
            AppDebugLogger.success(TAG, "doWork", startedAt, "result=idle | no session")
            return Result.success()
        }

        val access = user.technicianMenuOptions().intervention
        // Work continues only if the intervention menu is accessible and at least one of pending,
        // history or create is enabled.
        if (!access.access || (!access.pending && !access.history && !access.create)) {
            AppDebugLogger.success(TAG, "doWork", startedAt, "result=idle | no access")
            return Result.success()
        }

        return try {
            val repository = TechnicianInterventionRepository(
                context,
                RemoteApiService(),
                sessionManager,
            )
            val pendingInterventions = repository.getInterventions("pending", PENDING_CHECK_LIMIT)
            // pendingCount is the size of the returned list, fetched with PENDING_CHECK_LIMIT as
            // the limit.
            val pendingCount = pendingInterventions.size
            // previousPendingCount is used only in the log message. The decision to notify depends
            // on ids alone.
            val previousPendingCount = TechnicianInterventionBackgroundState.getPendingCount(context, user.id)
            val pendingIds = pendingInterventions.map { it.id }.filter { it > 0 }.toSet()
            val candidateIds = TechnicianInterventionBackgroundState.unnotifiedUnseenIds(context, user.id, pendingIds)

            // Example: if pending ids are {3, 4} and 3 was already notified, the candidates are
            // {4}. One notification shows a count of 2, and id 4 is marked so the next run stays
            // silent.
            if (candidateIds.isNotEmpty()) {
                TechnicianInterventionNotifier(context).showNewInterventionNotification(pendingCount)
                // Ids are marked only after the notification call. If that call throws, the run
                // returns retry and the ids remain candidates.
                TechnicianInterventionBackgroundState.markNotified(context, user.id, candidateIds)
            }
            // The count is saved after every successful fetch, even when there are no new ids.
            TechnicianInterventionBackgroundState.savePendingCount(context, user.id, pendingCount)

            AppDebugLogger.success(
                TAG,
                "doWork",
                startedAt,
                "result=success | pending=$pendingCount | previous=$previousPendingCount | new=${candidateIds.size}",
            )
            Result.success()
        } catch (error: ApiHttpException) {
            // For these two codes the worker returns success, so WorkManager schedules no retry.
            if (error.statusCode == 401 || error.statusCode == 403) {
                AppDebugLogger.w(TAG, "worker auth/access failure | ${error.statusCode}: ${error.message}", error)
                Result.success()
            } else {
                AppDebugLogger.failure(TAG, "doWork", startedAt, error)
                Result.retry()
            }
        } catch (error: Exception) {
            AppDebugLogger.failure(TAG, "doWork", startedAt, error)
            Result.retry()
        }
    }

    private companion object {
        private const val TAG = "TechnicianInterventionBackgroundWorker"
        private const val PENDING_CHECK_LIMIT = 50
    }
}
