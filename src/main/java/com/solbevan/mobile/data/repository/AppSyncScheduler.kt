/*
 * Enqueues one global sync job through WorkManager and defines the Data keys shared by whatever
 * writes and reads that job's progress and output. Progress goes in through progressData and comes
 * back through progressFrom. The final result is written as a success, auth failure or error
 * output, and the small getters read it back. Both sides must use the same keys, so a new field
 * needs its writer and its reader changed here.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.solbevan.mobile.util.AppDebugLogger
import java.util.UUID
import java.util.concurrent.TimeUnit

object AppSyncScheduler {
    private const val TAG = "AppSyncScheduler"
    const val UNIQUE_WORK_NAME = "global_app_sync"

    private const val KEY_TOTAL_MODULES = "total_modules"
    private const val KEY_COMPLETED_MODULES = "completed_modules"
    private const val KEY_CURRENT_MODULE = "current_module"
    private const val KEY_CURRENT_DETAIL = "current_detail"
    private const val KEY_IN_PROGRESS = "in_progress"
    private const val KEY_PERCENT = "percent"
    private const val KEY_SUMMARY = "summary"
    private const val KEY_UPDATED_COUNT = "updated_count"
    private const val KEY_CACHED_COUNT = "cached_count"
    private const val KEY_FAILED_COUNT = "failed_count"
    private const val KEY_AUTH_REQUIRED = "auth_required"
    private const val KEY_ERROR_MESSAGE = "error_message"

    fun enqueue(context: Context): UUID {
        // The job runs only while a network is connected, and each retry waits longer, starting
        // from 15 seconds.
        val request = OneTimeWorkRequest.Builder(AppSyncWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15L, TimeUnit.SECONDS)
            .build()

        AppDebugLogger.d(TAG, "enqueue global app sync worker | requestId=${request.id}")
        // With KEEP, a call made while a job under this name is still pending or running leaves
        // that job in place, so the returned id belongs to a request that was never enqueued.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_WORK_NAME,
            ExistingWorkPolicy.KEEP,
            request
        )
        return request.id
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    fun progressData(progress: AppSyncProgress): Data = Data.Builder()
        .putInt(KEY_TOTAL_MODULES, progress.totalModules)
        .putInt(KEY_COMPLETED_MODULES, progress.completedModules)
        .putString(KEY_CURRENT_MODULE, progress.currentModule)
        .putString(KEY_CURRENT_DETAIL, progress.currentDetail)
        .putBoolean(KEY_IN_PROGRESS, progress.inProgress)
        .putInt(KEY_PERCENT, progress.percent)
        .build()

    fun progressFrom(data: Data): AppSyncProgress? {
        val total = data.getInt(KEY_TOTAL_MODULES, 0)
        // No progress written yet reads as a total of 0, because getInt falls back to 0, so this
        // yields null rather than an empty progress.
        if (total <= 0) return null
        // Missing strings become empty and a missing in-progress flag reads as true.
        return AppSyncProgress(
            totalModules = total,
            completedModules = data.getInt(KEY_COMPLETED_MODULES, 0),
            currentModule = data.getString(KEY_CURRENT_MODULE).orEmpty(),
            currentDetail = data.getString(KEY_CURRENT_DETAIL).orEmpty(),
            inProgress = data.getBoolean(KEY_IN_PROGRESS, true),
            percent = data.getInt(KEY_PERCENT, 0)
        )
    }

    fun successOutput(result: AppSyncResult): Data = Data.Builder()
        .putString(KEY_SUMMARY, result.summaryMessage())
        .putInt(KEY_UPDATED_COUNT, result.updatedModules.size)
        .putInt(KEY_CACHED_COUNT, result.cachedModules.size)
        .putInt(KEY_FAILED_COUNT, result.failedModules.size)
        .build()

    fun authFailureOutput(message: String): Data = Data.Builder()
        .putBoolean(KEY_AUTH_REQUIRED, true)
        .putString(KEY_ERROR_MESSAGE, message)
        .build()

    /**
     * This output has no auth flag, so isAuthRequired reads false here, which is how a plain error
     * is told apart from an auth failure.
     */
    fun errorFailureOutput(message: String): Data = Data.Builder().putString(KEY_ERROR_MESSAGE, message).build()

    fun summaryMessage(data: Data): String = data.getString(KEY_SUMMARY).orEmpty()

    fun errorMessage(data: Data): String = data.getString(KEY_ERROR_MESSAGE).orEmpty()

    fun isAuthRequired(data: Data): Boolean = data.getBoolean(KEY_AUTH_REQUIRED, false)

    /**
     * Unlike AppSyncResult.isPartial, any cached module counts as well; missing counts read as
     * zero, so error and auth outputs give false.
     */
    fun isPartial(data: Data): Boolean = data.getInt(KEY_CACHED_COUNT, 0) > 0 || data.getInt(KEY_FAILED_COUNT, 0) > 0
}
