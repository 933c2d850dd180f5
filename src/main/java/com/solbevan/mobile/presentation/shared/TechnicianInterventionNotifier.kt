/*
 * Posts a single high-priority notification giving the number of pending interventions; tapping it
 * opens MainActivity. On Android 8 and later, the channel is created by prepareNotificationChannel
 * and again before each post, and Android keeps an existing channel with the same id. canNotify
 * gates each post on the runtime permission and on the user's notification setting.
 */
package com.solbevan.mobile.presentation.shared

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solbevan.mobile.MainActivity
import com.solbevan.mobile.R

/**
 * Notifies the technician that interventions are waiting for him. One notification id, so a new
 * check replaces the previous notification instead of stacking another.
 */
class TechnicianInterventionNotifier(context: Context) {
    /**
     * Only the application context is kept, so the notifier holds no Activity.
     */
    private val context = context.applicationContext

    /**
     * Created at start, so the channel exists before the first background check posts to it.
     */
    fun prepareNotificationChannel() {
        // Notification channels exist from Android 8 (API 26) on; older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Interventions",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Nouvelles interventions en attente"
        }
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(channel)
    }

    /**
     * Shows the whole pending count; nothing is shown when notifications are not allowed.
     */
    fun showNewInterventionNotification(pendingCount: Int) {
        if (!canNotify()) return
        // Creating the channel here means a post works even when the start-up call was skipped.
        prepareNotificationChannel()
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP
            // brings back an existing MainActivity instead of stacking another one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent. FLAG_IMMUTABLE
        // is required for apps targeting Android 12 and later.
        val pendingIntent = PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Counts above 1 get the plural text: 3 gives "3 interventions en attente.". Any other
        // count gets the fixed singular text.
        val message = if (pendingCount > 1) {
            "$pendingCount interventions en attente."
        } else {
            "1 intervention en attente."
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.solbevan_logo)
            .setContentTitle("Nouvelle intervention")
            .setContentText(message)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, notification)
    }

    private fun canNotify(): Boolean {
        // From Android 13 on, posting needs the POST_NOTIFICATIONS runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // Even with the permission, the user can have switched off all of the app's notifications.
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    private companion object {
        const val CHANNEL_ID = "technician_interventions"
        const val NOTIFICATION_ID = 2002
    }
}
