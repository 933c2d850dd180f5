/*
 * Handles Firebase push events: it registers new tokens and turns technician_intervention messages
 * into a local notification. Token registration runs on a process-wide coroutine scope, so the
 * callback can return at once. For an intervention push, it parses the count and the work order
 * id. If a user is logged in, it stores both per user ID in TechnicianInterventionBackgroundState.
 * Then it shows the notification whether or not anyone is logged in.
 */
package com.solbevan.mobile.data.repository

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.presentation.shared.TechnicianInterventionNotifier
import com.solbevan.mobile.util.AppDebugLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SolbevanFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Registration is launched rather than awaited, so onNewToken returns right away; failures
        // are not reported back here.
        serviceScope.launch {
            FirebasePushRegistrar.registerToken(applicationContext, token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val data = message.data
        if (data["type"] != "technician_intervention") return

        // A missing, non-numeric or too-small count falls back to at least 1, e.g. "0" gives 1,
        // "abc" gives 1 and "4" gives 4.
        val pendingCount = data["pendingCount"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        // Ids that are non-numeric, zero or negative become null, so no intervention is marked as
        // notified.
        val workOrderId = data["workOrderId"]?.toLongOrNull()?.takeIf { it > 0L }
        val sessionManager = SessionManager(applicationContext)
        val sessionUser = sessionManager.getCurrentUser()
        // Without a session user nothing is saved, but the notification below is still shown.
        if (sessionUser != null) {
            TechnicianInterventionBackgroundState.savePendingCount(
                context = applicationContext,
                userId = sessionUser.id,
                pendingCount = pendingCount
            )
            if (workOrderId != null) {
                TechnicianInterventionBackgroundState.markNotified(
                    context = applicationContext,
                    userId = sessionUser.id,
                    interventionIds = setOf(workOrderId)
                )
            }
        }

        TechnicianInterventionNotifier(applicationContext).showNewInterventionNotification(pendingCount)
        AppDebugLogger.i(TAG, "push intervention notification received")
    }

    companion object {
        private const val TAG = "SolbevanFirebaseMessagingService"
        /**
         * SupervisorJob keeps one failed registration from cancelling the other coroutines in this
         * shared scope.
         */
        private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
