/*
 * Runs one replay pass of pending stock actions for WorkManager and maps the repository's
 * ReplayOutcome to a worker Result, logging start and end under one trace id. Idle and Completed
 * both end as success. ShouldRetry returns retry, so WorkManager reschedules the work with the
 * backoff set by StockReplayScheduler.
 */
package com.solbevan.mobile.data.repository

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.solbevan.mobile.util.AppDebugLogger

class StockReplayWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val traceId = AppDebugLogger.start(
            TAG,
            "doWork"
        )

        // Exceptions are logged and then rethrown rather than turned into retry, so the run ends
        // as a failure and the backoff does not apply to it.
        val outcome = try {
            val repository = StockRepository(applicationContext)
            repository.replayPendingActionsOnce()
        } catch (throwable: Throwable) {
            AppDebugLogger.failure(
                TAG,
                "doWork",
                traceId,
                throwable
            )

            throw throwable
        }

        return when (outcome) {
            ReplayOutcome.Idle,
            ReplayOutcome.Completed -> {
                AppDebugLogger.success(
                    TAG,
                    "doWork",
                    traceId,
                    "result=success | replayOutcome=$outcome"
                )

                Result.success()
            }

            ReplayOutcome.ShouldRetry -> {
                AppDebugLogger.i(
                    TAG,
                    "worker will retry | replayOutcome=$outcome"
                )

                AppDebugLogger.success(
                    TAG,
                    "doWork",
                    traceId,
                    "result=retry | replayOutcome=$outcome"
                )

                Result.retry()
            }
        }
    }

    companion object {
        private const val TAG = "StockReplayWorker"
    }
}
