/*
 * Queues StockReplayWorker as one-off WorkManager work that waits for a network connection. When
 * the worker returns retry, it reruns with exponential backoff starting at 15 seconds.
 */
package com.solbevan.mobile.data.repository

import android.content.Context

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.solbevan.mobile.util.AppDebugLogger

import java.util.concurrent.TimeUnit

object StockReplayScheduler {

    private const val TAG = "StockReplayScheduler"
    private const val UNIQUE_WORK_NAME = "stock_pending_actions_replay"

    fun enqueue(context: Context) {
        val request = OneTimeWorkRequest.Builder(StockReplayWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                15, TimeUnit.SECONDS
            )
            .build()

        AppDebugLogger.d(
            TAG,
            "enqueue stock replay worker | requestId=${request.id}"
        )

        // KEEP under the fixed unique name ignores an enqueue call while a replay is still pending
        // or running, so repeated triggers never stack duplicate workers.
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request
            )
    }
}
