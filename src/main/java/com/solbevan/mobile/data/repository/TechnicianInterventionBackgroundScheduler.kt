/*
 * Registers two runs of TechnicianInterventionBackgroundWorker with WorkManager, one recurring and
 * one one-off. Both require a network connection and retry with exponential backoff starting at 15
 * seconds. cancel removes both by their unique names. Because the names are unique, repeated
 * schedule calls keep at most one of each queued.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.solbevan.mobile.util.AppDebugLogger
import java.util.concurrent.TimeUnit

object TechnicianInterventionBackgroundScheduler {
    private const val TAG = "TechnicianInterventionBackgroundScheduler"
    private const val UNIQUE_PERIODIC_WORK_NAME = "technician_intervention_background_check"
    private const val UNIQUE_IMMEDIATE_WORK_NAME = "technician_intervention_immediate_check"
    /**
     * Fifteen minutes is WorkManager's minimum interval for periodic work.
     */
    private const val REPEAT_INTERVAL_MINUTES = 15L

    fun schedule(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val periodicRequest = PeriodicWorkRequestBuilder<TechnicianInterventionBackgroundWorker>(
            REPEAT_INTERVAL_MINUTES,
            TimeUnit.MINUTES
        )
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()

        val immediateRequest = OneTimeWorkRequestBuilder<TechnicianInterventionBackgroundWorker>()
            .setConstraints(constraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
            .build()

        val workManager = WorkManager.getInstance(context.applicationContext)
        AppDebugLogger.d(TAG, "schedule intervention background worker | periodic=${periodicRequest.id}")
        // UPDATE keeps an already enqueued periodic job and applies this request's settings to it,
        // rather than cancelling it and restarting its schedule.
        workManager.enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC_WORK_NAME,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicRequest
        )
        // KEEP ignores this request while an earlier immediate check with the same name is still
        // pending or running, so repeated schedule calls don't stack one-off checks.
        workManager.enqueueUniqueWork(
            UNIQUE_IMMEDIATE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            immediateRequest
        )
    }

    fun cancel(context: Context) {
        val workManager = WorkManager.getInstance(context.applicationContext)
        workManager.cancelUniqueWork(UNIQUE_PERIODIC_WORK_NAME)
        workManager.cancelUniqueWork(UNIQUE_IMMEDIATE_WORK_NAME)
    }
}
