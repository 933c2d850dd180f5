/*
 * Runs a full app sync as a WorkManager coroutine worker that stays in the foreground with an
 * ongoing notification. doWork checks the session, refreshes the user, and joins a server-side
 * sync queue, polling until the server lets it start. It then runs AppSyncRepository.syncAll while
 * a heartbeat coroutine keeps the queue slot alive, and in its finally block releases the slot
 * with a final status. Every progress step goes through publishProgress, which feeds both
 * WorkManager progress data and the notification. The local queue variables in doWork are written
 * by the lambdas and catch blocks and read only in finally.
 */
package com.solbevan.mobile.data.repository

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import com.solbevan.mobile.MainActivity
import com.solbevan.mobile.R
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each run builds its own SessionManager, RemoteApiService and AuthRepository, so no state is kept
 * between attempts except what those objects persist.
 */
class AppSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val startedAt = AppDebugLogger.start(TAG, "doWork")
        val sessionManager = SessionManager(applicationContext)
        val api = RemoteApiService()
        val authRepository = AuthRepository(api, sessionManager)
        // The WorkRequest id stays the same across retries of one request, so every attempt
        // presents the same client sync id to the server queue.
        val clientSyncId = id.toString()
        // These defaults describe a failed run. Only the success path, the cancellation catch and
        // the other catch blocks change the status or message before finally reads them.
        var queueReleaseRequired = false
        var queueAuthToken = ""
        var queueReleaseStatus = "failed"
        var queueReleaseMessage = ""
        return try {
            // Returning here happens before the queue is joined, so queueReleaseRequired is still
            // false and finally sends no release.
            if (!sessionManager.hasSession()) {
                AppDebugLogger.success(
                    TAG,
                    "doWork",
                    startedAt,
                    "result=failure | no session"
                )
                return Result.failure(
                    AppSyncScheduler.authFailureOutput(
                        applicationContext.getString(R.string.home_sync_all_session_required)
                    )
                )
            }

            publishProgress(
                AppSyncProgress(
                    completedModules = 0,
                    totalModules = 1,
                    currentModule = applicationContext.getString(R.string.home_sync_all_worker_preparing_module),
                    inProgress = true,
                    percent = 0,
                    currentDetail = applicationContext.getString(R.string.home_sync_all_progress_preparing)
                )
            )

            // A null from refreshCurrentUser falls back to getCurrentUser, and only when both give
            // null does the elvis throw. A 401 is turned into AuthSyncException so it fails
            // without retry. Any other HTTP error goes on to the outer ApiHttpException catch.
            val currentUser = try {
                authRepository.refreshCurrentUser() ?: authRepository.getCurrentUser()
            } catch (error: ApiHttpException) {
                if (error.statusCode == 401) {
                    throw AuthSyncException(
                        applicationContext.getString(R.string.home_sync_all_session_required),
                        error
                    )
                }
                throw error
            } ?: throw AuthSyncException(
                applicationContext.getString(R.string.home_sync_all_session_required)
            )

            val authToken = sessionManager.getAuthToken()
            // The token is stored before joining so finally can release the slot even if a later
            // step throws.
            queueAuthToken = authToken
            // If the first acquire call throws, onJoined never runs and finally skips the release.
            waitForServerSyncSlot(api, authToken, clientSyncId) {
                queueReleaseRequired = true
            }
            val result = withServerSyncHeartbeat(api, authToken, clientSyncId) {
                AppSyncRepository(
                    context = applicationContext,
                    api = api,
                    sessionManager = sessionManager
                ).syncAll(currentUser) { publishProgress(it) }
            }

            // The status becomes completed only after syncAll returns. A throw from sync or from
            // the heartbeat wrapper leaves it as failed.
            queueReleaseStatus = "completed"
            queueReleaseMessage = result.summaryMessage()

            AppDebugLogger.success(
                TAG,
                "doWork",
                startedAt,
                "result=success | updated=${result.updatedModules.size} | cached=${result.cachedModules.size} | failed=${result.failedModules.size}"
            )

            Result.success(AppSyncScheduler.successOutput(result))
        } catch (error: CancellationException) {
            queueReleaseStatus = "cancelled"
            queueReleaseMessage = "Synchronisation annulee."
            throw error
        } catch (error: AuthSyncException) {
            AppDebugLogger.failure(TAG, "doWork", startedAt, error)
            queueReleaseMessage = error.message ?: ""
            Result.failure(AppSyncScheduler.authFailureOutput(error.message))
        } catch (error: ApiHttpException) {
            queueReleaseMessage = error.message ?: ""
            if (error.statusCode == 401) {
                AppDebugLogger.failure(
                    tag = TAG,
                    action = "doWork",
                    startedAt = startedAt,
                    throwable = error,
                    "auth=expired"
                )
                return Result.failure(
                    AppSyncScheduler.authFailureOutput(
                        applicationContext.getString(R.string.home_sync_all_session_required)
                    )
                )
            }
            retryOrFail(startedAt, error)
        } catch (error: Exception) {
            queueReleaseMessage = error.message ?: ""
            retryOrFail(startedAt, error)
        } finally {
            // The server queue slot is only released once this worker has joined the queue.
            if (queueReleaseRequired && queueAuthToken.isNotBlank()) {
                releaseServerSyncSlot(
                    api = api,
                    authToken = queueAuthToken,
                    clientSyncId = clientSyncId,
                    status = queueReleaseStatus,
                    message = queueReleaseMessage
                )
            }
        }
    }

    /**
     * Each acquire call returns fresh queue state, and the loop polls at the server-chosen
     * pollAfterMs interval. kotlinx delay returns at once for zero or negative values, so such a
     * value re-polls without waiting. Exceptions from any acquire call propagate to doWork.
     */
    private suspend fun waitForServerSyncSlot(
        api: RemoteApiService,
        authToken: String,
        clientSyncId: String,
        onJoined: () -> Unit
    ): RemoteApiService.AppSyncQueueState {
        val deviceLabel = buildDeviceLabel()
        var state = api.acquireAppSyncQueueSlot(
            authToken = authToken,
            clientSyncId = clientSyncId,
            deviceLabel = deviceLabel
        )
        // This is called after every successful acquire, which is harmless because it only sets a
        // flag to true.
        onJoined()
        while (!state.canStart) {
            publishProgress(queueProgress(state))
            delay(state.pollAfterMs)
            state = api.acquireAppSyncQueueSlot(
                authToken = authToken,
                clientSyncId = clientSyncId,
                deviceLabel = deviceLabel
            )
            onJoined()
        }
        publishProgress(
            AppSyncProgress(
                completedModules = 0,
                totalModules = 1,
                currentModule = applicationContext.getString(R.string.home_sync_all_queue_module),
                inProgress = true,
                percent = 0,
                currentDetail = applicationContext.getString(R.string.home_sync_all_queue_acquired)
            )
        )
        return state
    }

    private fun queueProgress(state: RemoteApiService.AppSyncQueueState): AppSyncProgress {
        // Blank parts are dropped before joining, so with only a device label "Pixel 7" the result
        // is "Pixel 7" with no separator.
        val activeLabel = listOf(state.activeFullName, state.activeDeviceLabel)
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" - ")
        // Example: position 0 shows as 1. With queueLength 3 and canStart false, total is 4. If
        // the position were 5, total would be raised to 5 so it never reads "5 of 4".
        val position = state.position.coerceAtLeast(1)
        val total = (state.queueLength + if (state.canStart) 0 else 1).coerceAtLeast(position)
        val detail = if (activeLabel.isNotBlank()) {
            applicationContext.getString(
                R.string.home_sync_all_queue_waiting,
                position,
                total,
                activeLabel
            )
        } else {
            applicationContext.getString(
                R.string.home_sync_all_queue_waiting_no_active,
                position,
                total
            )
        }
        return AppSyncProgress(
            completedModules = 0,
            totalModules = 1,
            currentModule = applicationContext.getString(R.string.home_sync_all_queue_module),
            inProgress = true,
            percent = 0,
            currentDetail = detail
        )
    }

    /**
     * The heartbeat runs as a child of coroutineScope, so block runs alongside it. The first
     * heartbeat is sent after 30 seconds, and heartbeat failures are only logged while the loop
     * goes on.
     */
    private suspend fun <T> withServerSyncHeartbeat(
        api: RemoteApiService,
        authToken: String,
        clientSyncId: String,
        block: suspend () -> T
    ): T = coroutineScope {
        val heartbeatJob = launch {
            while (isActive) {
                delay(SERVER_QUEUE_HEARTBEAT_MS)
                runCatching {
                    api.heartbeatAppSyncQueueSlot(
                        authToken = authToken,
                        clientSyncId = clientSyncId
                    )
                }.onFailure { error ->
                    AppDebugLogger.w(TAG, "server sync queue heartbeat failed | ${AppDebugLogger.describe(error)}", error)
                }
            }
        }
        try {
            block()
        } finally {
            // coroutineScope waits for all children, so without this cancel the endless heartbeat
            // loop would keep the function from ever returning. Joining also makes sure no
            // heartbeat is sent after block ends.
            heartbeatJob.cancelAndJoin()
        }
    }

    private suspend fun releaseServerSyncSlot(
        api: RemoteApiService,
        authToken: String,
        clientSyncId: String,
        status: String,
        message: String
    ) {
        // NonCancellable lets the release call run even while the worker coroutine is being
        // cancelled. runCatching keeps a failed release from replacing the result or exception
        // already produced by doWork.
        withContext(NonCancellable) {
            runCatching {
                api.releaseAppSyncQueueSlot(
                    authToken = authToken,
                    clientSyncId = clientSyncId,
                    status = status,
                    message = message.take(500)
                )
            }.onFailure { error ->
                AppDebugLogger.w(TAG, "server sync queue release failed | ${AppDebugLogger.describe(error)}", error)
            }
        }
    }

    /**
     * Example: "samsung" and "SM-G991B" give "Samsung SM-G991B". If both build values are blank,
     * the label is "Android".
     */
    private fun buildDeviceLabel(): String {
        val label = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it.orEmpty().trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android" }
        return label.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(Locale.ROOT) else char.toString()
        }
    }

    /**
     * Both calls are async and not awaited. Each update replaces the WorkManager progress data and
     * re-posts the foreground notification under the same id.
     */
    internal fun publishProgress(progress: AppSyncProgress) {
        setProgressAsync(AppSyncScheduler.progressData(progress))
        setForegroundAsync(createForegroundInfo(progress))
    }

    /**
     * runAttemptCount starts at 0, so attempts 0, 1 and 2 retry and attempt 3 fails, which makes
     * four runs at most. A blank error message falls back to the generic worker error string.
     */
    private fun retryOrFail(startedAt: Long, error: Exception): Result {
        AppDebugLogger.failure(
            tag = TAG,
            action = "doWork",
            startedAt = startedAt,
            throwable = error,
            "attempt=$runAttemptCount"
        )
        return if (runAttemptCount < MAX_RETRY_ATTEMPTS) {
            Result.retry()
        } else {
            Result.failure(
                AppSyncScheduler.errorFailureOutput(
                    error.message.orEmpty().ifBlank {
                        applicationContext.getString(R.string.home_sync_all_worker_error)
                    }
                )
            )
        }
    }

    private fun createForegroundInfo(progress: AppSyncProgress): ForegroundInfo {
        val notification = createNotification(progress)
        // From Android Q the data-sync foreground service type is given. Older versions use the
        // constructor without a type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            )
        } else {
            ForegroundInfo(NOTIFICATION_ID, notification)
        }
    }

    private fun createNotification(progress: AppSyncProgress): Notification {
        ensureChannel()
        val launchIntent = Intent(applicationContext, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code reuses NOTIFICATION_ID, and FLAG_UPDATE_CURRENT refreshes the extras of
        // the existing PendingIntent instead of creating a new one.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            NOTIFICATION_ID,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val safePercent = progress.percent.coerceIn(0, 100)
        // Queue and preparing updates all carry totalModules 1 and percent 0, so during those
        // phases the notification shows the preparing text. Their details appear only in the
        // progress data.
        val text = if (progress.totalModules <= 1 && safePercent == 0) {
            applicationContext.getString(R.string.home_sync_all_progress_preparing)
        } else {
            // distinct drops the detail when it equals the module name, so the text never reads "X
            // - X".
            listOf(progress.currentModule, progress.currentDetail)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" - ")
                .let { label ->
                    applicationContext.getString(
                        R.string.home_sync_all_notification_progress,
                        safePercent,
                        label.ifBlank {
                            applicationContext.getString(R.string.home_sync_all_worker_preparing_module)
                        }
                    )
                }
        }
        return NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.solbevan_logo)
            .setContentTitle(applicationContext.getString(R.string.home_sync_all_notification_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setProgress(100, safePercent, safePercent == 0)
            .build()
    }

    /**
     * Channels exist only from Android O. Once the channel has been created, later calls return
     * early and leave its settings untouched.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.home_sync_all_notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = applicationContext.getString(R.string.home_sync_all_notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * Marks session failures so doWork can tell them apart from retryable errors.
     */
    private class AuthSyncException(
        override val message: String,
        cause: Throwable? = null
    ) : Exception(message, cause)

    private companion object {
        const val TAG = "AppSyncWorker"
        /**
         * Compared with runAttemptCount in retryOrFail. This is the number of retries, not the
         * number of runs.
         */
        const val MAX_RETRY_ATTEMPTS = 3
        const val CHANNEL_ID = "solbevan_global_sync"
        const val NOTIFICATION_ID = 72000
        /**
         * This interval is fixed on the client, unlike the queue poll interval, which comes from
         * the server state.
         */
        const val SERVER_QUEUE_HEARTBEAT_MS = 30_000L
    }
}
