/*
 * Decides whether a newer app build exists and, if so, posts one system notification per new
 * version. checkAvailability fetches the server manifest at most every six hours and compares its
 * version with a fixed local version string. Results are cached in a private SharedPreferences
 * file, which also remembers the last version the user was notified about. checkAndNotifyIfNeeded
 * runs on top of checkAvailability, then checks permission, creates the channel and posts the
 * notification, in that order.
 */
package com.solbevan.mobile.presentation.shared

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solbevan.mobile.R
import com.solbevan.mobile.SettingsActivity
import com.solbevan.mobile.data.remote.AppUpdateService

class UpdateAvailabilityNotifier(
    private val context: Context,
    private val updateService: AppUpdateService = AppUpdateService(),
) {
    companion object {
        private const val PREF_NAME = "update_notifier"
        private const val KEY_LAST_CHECK_AT = "last_check_at"
        private const val KEY_LAST_NOTIFIED_VERSION = "last_notified_version"
        private const val KEY_LAST_AVAILABLE_VERSION = "last_available_version"
        /**
         * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
         */
        private const val CHECK_INTERVAL_MS = 6 * 60 * 60 * 1000L
        private const val CHANNEL_ID = "solbevan_updates"
        /**
         * A fixed ID means each posted update notification replaces the previous one rather than
         * stacking.
         */
        private const val NOTIFICATION_ID = 4201
    }

    /**
     * latestVersion and message stay empty when no update is known, for example after a throttled
     * call with nothing cached.
     */
    data class AvailabilityState(
        val isUpdateAvailable: Boolean,
        val latestVersion: String = "",
        val localVersion: String = "13/05/2026/1",
        val message: String = ""
    )

    suspend fun checkAvailability(force: Boolean = false): AvailabilityState {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_AT, 0L)

        /**
         * A call two hours after the last check returns the cached result without any network
         * request. A stored timestamp of 0 (never checked) always passes this test.
         */
        if (!force && now - lastCheck < CHECK_INTERVAL_MS) {
            return readCachedAvailability(prefs)
        }

        /**
         * The timestamp is written before the fetch, so a failed fetch still waits out the full
         * interval before the next attempt.
         */
        prefs.edit().putLong(KEY_LAST_CHECK_AT, now).apply()
        /**
         * Any exception from the fetch falls back to the last cached result instead of
         * propagating.
         */
        val manifest = runCatching { updateService.fetchLatestManifest() }.getOrNull()
            ?: return readCachedAvailability(prefs)

        val isNewer = updateService.isServerVersionNewer(manifest.version, "13/05/2026/1")
        if (!isNewer) {
            // Clearing the cache makes later throttled calls report no update once the server is
            // no longer ahead.
            prefs.edit().remove(KEY_LAST_AVAILABLE_VERSION).apply()
            return AvailabilityState(
                isUpdateAvailable = false,
                latestVersion = manifest.version,
                localVersion = "13/05/2026/1"
            )
        }

        val message = context.getString(R.string.update_banner_message, manifest.version)
        /**
         * Only the version is cached. The message is rebuilt from it on cached reads.
         */
        prefs.edit().putString(KEY_LAST_AVAILABLE_VERSION, manifest.version).apply()
        return AvailabilityState(
            isUpdateAvailable = true,
            latestVersion = manifest.version,
            localVersion = "13/05/2026/1",
            message = message
        )
    }

    suspend fun checkAndNotifyIfNeeded() {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val availability = checkAvailability(force = false)
            if (!availability.isUpdateAvailable) return
            val latestVersion = availability.latestVersion
            val notifiedVersion = prefs.getString(KEY_LAST_NOTIFIED_VERSION, "") ?: ""
            // Dedupes per version, so the same version never triggers a second notification, but a
            // newer one does.
            if (notifiedVersion == latestVersion) return
            // When notifications are blocked, the version is not recorded, so a later call after
            // permission is granted will still notify.
            if (!canNotify()) return

        ensureChannel()
        showNotification()
        // Recorded only after posting, so a version counts as notified only once a notification
        // was actually sent.
        prefs.edit().putString(KEY_LAST_NOTIFIED_VERSION, latestVersion).apply()
    }

    private fun readCachedAvailability(prefs: android.content.SharedPreferences): AvailabilityState {
        // A missing, null or whitespace-only value becomes empty and means no update.
        val cachedVersion = prefs.getString(KEY_LAST_AVAILABLE_VERSION, "")?.trim().orEmpty()
        if (cachedVersion.isBlank()) return AvailabilityState(isUpdateAvailable = false)
        val message = context.getString(R.string.update_banner_message, cachedVersion)
        return AvailabilityState(
            isUpdateAvailable = true,
            latestVersion = cachedVersion,
            localVersion = "13/05/2026/1",
            message = message
        )
    }

    private fun canNotify(): Boolean {
        // The runtime POST_NOTIFICATIONS permission exists only from Android 13. Older versions
        // rely solely on the enabled check below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        val manager = NotificationManagerCompat.from(context)
        return manager.areNotificationsEnabled()
    }

    private fun ensureChannel() {
        // Notification channels exist only from Android 8.0. Below that, the builder ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.update_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.update_notification_channel_description)
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose ID already exists does not duplicate it, so calling this on
        // every notification is fine.
        manager.createNotificationChannel(channel)
    }

    private fun showNotification() {
        val intent = Intent(context, SettingsActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // FLAG_UPDATE_CURRENT reuses any existing PendingIntent with request code 1001 and
        // refreshes its intent. FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            1001,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.solbevan_logo)
            .setContentTitle(context.getString(R.string.update_notification_title))
            .setContentText(context.getString(R.string.update_notification_message))
            .setStyle(NotificationCompat.BigTextStyle().bigText(context.getString(R.string.update_notification_message)))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }
}
