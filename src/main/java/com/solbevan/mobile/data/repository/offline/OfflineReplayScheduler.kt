/*
 * Schedules a one-time background replay of queued offline actions through WorkManager. The replay
 * runs only while a network connection is available.
 */
package com.solbevan.mobile.data.repository.offline

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbevan.mobile.util.AppDebugLogger
import java.util.concurrent.TimeUnit

object OfflineReplayScheduler {
    private const val TAG = "OfflineReplayScheduler"
    private const val UNIQUE_WORK_NAME = "generic_offline_actions_replay"

    fun enqueue(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        // If a run asks to retry, later attempts back off exponentially, starting at 15 seconds.
        val request = OneTimeWorkRequest.Builder(OfflineReplayWorker::class.java)
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()
        AppDebugLogger.d(
            TAG,
            "enqueue generic offline replay worker | requestId=${request.id}"
        )

        // KEEP drops this request while work under the same unique name is still pending or
        // running, so repeated calls never stack up workers.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.KEEP, request)
    }
}
