/*
 * Registers this device's Firebase Cloud Messaging token with the app's backend. initialize
 * creates the default FirebaseApp once under a lock. syncToken runs initialize, then fetches the
 * token through a coroutine wrapper around the messaging Task, then passes it to registerToken.
 * registerToken needs a stored session auth token and sends on the IO dispatcher. Most failures
 * end as false plus a log entry, but registerToken catches only IOException, so other errors from
 * the remote call reach syncToken's catch or a direct caller.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import android.os.Build
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.solbevan.mobile.BuildConfig
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object FirebasePushRegistrar {

    private const val TAG = "FirebasePushRegistrar"

    fun initialize(context: Context): Boolean {
        if (!isConfigured()) {
            return false
        }
        return try {
            // The lock stops two concurrent callers from both seeing no default app and both
            // calling initializeApp, which would fail on the duplicate name.
            synchronized(this) {
                val appContext = context.applicationContext
                // The check is by name, so a default app that already exists is reused rather than
                // built again.
                if (FirebaseApp.getApps(appContext).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) {
                    val options = FirebaseOptions.Builder()
                        .setApiKey("YOUR_FIREBASE_API_KEY")
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build()
                    FirebaseApp.initializeApp(appContext, options)
                }
            }
            // True means the default app is usable, whether it was created on this call or already
            // existed.
            true
        } catch (error: Exception) {
            AppDebugLogger.w(TAG, "firebase init failed | ${AppDebugLogger.describe(error)}", error)
            false
        }
    }

    suspend fun syncToken(context: Context): Boolean {
        if (!initialize(context)) {
            return false
        }
        return try {
            // A failed Task throws here and is caught below; a cancelled Task yields an empty
            // string, which registerToken rejects as blank.
            val token = fetchFirebaseToken()
            registerToken(context, token)
        } catch (error: Exception) {
            AppDebugLogger.w(TAG, "firebase token sync failed | ${AppDebugLogger.describe(error)}", error)
            false
        }
    }

    suspend fun registerToken(
        context: Context,
        fcmToken: String,
    ): Boolean = withContext(Dispatchers.IO) {
        // Trimming first makes a whitespace-only token count as blank.
        val token = fcmToken.trim()
        if (token.isBlank()) {
            return@withContext false
        }
        val sessionManager = SessionManager(context.applicationContext)
        val authToken = sessionManager.getAuthToken()
        // Without a stored session auth token no request is made, so a signed-out state simply
        // returns false.
        if (authToken.isBlank()) {
            return@withContext false
        }
        return@withContext try {
            RemoteApiService().registerPushToken(
                authToken,
                token,
                "android",
                "13/05/2026/1",
                deviceLabel(),
            )
            AppDebugLogger.i(TAG, "push token registered")
            true
        } catch (error: IOException) {
            AppDebugLogger.w(TAG, "push token registration failed | ${AppDebugLogger.describe(error)}", error)
            false
        }
    }

    private fun isConfigured(): Boolean {
        return BuildConfig.FCM_ENABLED &&
            "YOUR_FIREBASE_API_KEY".isNotBlank() &&
            "YOUR_FIREBASE_APP_ID".isNotBlank() &&
            "YOUR_FIREBASE_PROJECT_ID".isNotBlank() &&
            "YOUR_GCM_SENDER_ID".isNotBlank()
    }

    /**
     * The isActive checks skip resuming once the coroutine has been cancelled or already resumed,
     * because a second resume would throw.
     */
    private suspend fun fetchFirebaseToken(): String = suspendCancellableCoroutine { continuation ->
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                if (continuation.isActive) {
                    // A null token becomes empty and later counts as a failed registration.
                    continuation.resume(token.orEmpty())
                }
            }
            .addOnFailureListener { error ->
                if (continuation.isActive) {
                    continuation.resumeWithException(error)
                }
            }
            .addOnCanceledListener {
                if (continuation.isActive) {
                    continuation.resume("")
                }
            }
    }

    /**
     * For example, manufacturer "Maker" and model "X1" give "Maker X1". If both are blank, the
     * joined " " trims to empty and becomes "Android". The result is capped at 120 characters.
     */
    internal fun deviceLabel(): String {
        return listOf(Build.MANUFACTURER, Build.MODEL)
            .joinToString(" ")
            .trim()
            .ifBlank { "Android" }
            .take(120)
    }
}
