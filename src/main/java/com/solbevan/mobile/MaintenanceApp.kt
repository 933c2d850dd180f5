/*
 * Sets up the app process when it starts: forces dark mode, prepares the intervention notification
 * channel, starts push registration, and checks for updates in background coroutines. It also
 * schedules the stock, offline and intervention background work, then starts a polling loop for
 * communication notifications. All coroutines run on one IO scope with a SupervisorJob, so a
 * failing child does not cancel its siblings.
 */
package com.solbevan.mobile

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import androidx.work.Configuration
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.CommunicationRepository
import com.solbevan.mobile.data.repository.FirebasePushRegistrar
import com.solbevan.mobile.data.repository.StockReplayScheduler
import com.solbevan.mobile.data.repository.TechnicianInterventionBackgroundScheduler
import com.solbevan.mobile.data.repository.offline.OfflineReplayScheduler
import com.solbevan.mobile.presentation.shared.CommunicationMessageNotifier
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.shared.TechnicianInterventionNotifier
import com.solbevan.mobile.presentation.shared.UpdateAvailabilityNotifier
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MaintenanceApp : Application(), Configuration.Provider {
    /**
     * WorkManager starts on demand with its default configuration, the first time the app (here
     * onCreate) asks for it.
     */
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the running polling loop so that starting it again can cancel the previous loop first.
     */
    private var communicationNotificationJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        AppDebugLogger.i(TAG, "application onCreate")
        TechnicianInterventionNotifier(this).prepareNotificationChannel()
        FirebasePushRegistrar.initialize(this)
        appScope.launch {
            FirebasePushRegistrar.syncToken(this@MaintenanceApp)
        }
        appScope.launch {
            UpdateAvailabilityNotifier(this@MaintenanceApp).checkAndNotifyIfNeeded()
        }
        StockReplayScheduler.enqueue(this)
        OfflineReplayScheduler.enqueue(this)
        TechnicianInterventionBackgroundScheduler.schedule(this)
        startCommunicationNotificationLoop()
    }

    private fun startCommunicationNotificationLoop() {
        // Cancelling any earlier job keeps at most one polling loop active.
        communicationNotificationJob?.cancel()
        AppDebugLogger.i(TAG, "start communication notification loop")
        communicationNotificationJob = appScope.launch {
            val sessionManager = SessionManager(this@MaintenanceApp)
            val repository = CommunicationRepository(RemoteApiService(), sessionManager)
            val notifier = CommunicationMessageNotifier(this@MaintenanceApp, sessionManager)
            // -1 matches no user, so the first pass for any signed-in user is a baseline. For
            // example, user 42 gets a baseline on the first pass (-1 ≠ 42) and normal
            // notifications on later passes.
            var lastUserId = -1L

            while (isActive) {
                try {
                    val user = sessionManager.getCurrentUser()
                    // When there is no user, no communication access or a blank token, the loop
                    // skips the fetch and resets the id. A later sign-in, even by the same user,
                    // then starts from a new baseline.
                    if (user == null || !user.canAccessCommunication() || sessionManager.getAuthToken().isBlank()) {
                        lastUserId = -1L
                        delay(COMMUNICATION_NOTIFICATION_POLL_INTERVAL_MS)
                        continue
                    }
                    // A changed user gets a fresh baseline instead of notifications for existing messages
                    val isInitialBaseline = user.id != lastUserId
                    val threads = repository.getThreads()
                    notifier.processThreadSnapshot(threads, user.id, isInitialBaseline, true)
                    // This is set only after the snapshot is processed, so a failed fetch leaves
                    // the next pass treated the same way.
                    lastUserId = user.id
                } catch (error: Exception) {
                    AppDebugLogger.w(TAG, "communication notification loop failed | ${AppDebugLogger.describe(error)}", error)
                }
                delay(COMMUNICATION_NOTIFICATION_POLL_INTERVAL_MS)
            }
        }
    }

    companion object {
        private const val TAG = "MaintenanceApp"
        /**
         * The loop waits 7 seconds after every pass, whether it succeeded, was skipped or failed.
         */
        private const val COMMUNICATION_NOTIFICATION_POLL_INTERVAL_MS = 7_000L
    }
}
