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
import com.solbevan.mobile.CommunicationActivity
import com.solbevan.mobile.R
import com.solbevan.mobile.domain.model.CommunicationMessage
import com.solbevan.mobile.domain.model.CommunicationThread

/**
 * Stores, per user and thread, the latest message timestamp already seen. It notifies only when a
 * newer incoming unread message appears.
 */
class CommunicationMessageNotifier(
    private val context: Context,
    private val sessionManager: SessionManager = SessionManager(context)
) {

    fun isThreadMuted(threadId: Long): Boolean = sessionManager.isCommunicationThreadMuted(threadId)

    fun setThreadMuted(threadId: Long, muted: Boolean) {
        sessionManager.setCommunicationThreadMuted(threadId, muted)
    }

    /**
     * Returns the unread total over non-archived threads. seedOnly records current timestamps
     * without notifying. emitNotifications=false advances timestamps silently.
     */
    fun processThreadSnapshot(
        threads: List<CommunicationThread>,
        currentUserId: Long,
        seedOnly: Boolean = false,
        emitNotifications: Boolean = true
    ): Int {
        val activeThreads = threads.filterNot { it.isArchived }
        // A thread counts at least 1 when hasUnread is set, e.g. unreadCount 0 with hasUnread
        // counts 1, and unreadCount 3 counts 3.
        val unreadCount = activeThreads.sumOf { thread -> thread.unreadCount.coerceAtLeast(if (thread.hasUnread) 1 else 0) }
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        var hasPersistableChanges = false

        threads
            .asSequence()
            .filterNot { it.isArchived }
            .forEach { thread ->
                val latestMessage = thread.lastMessage ?: return@forEach
                // Falls back to updatedAtTs when the message timestamp is missing or non-positive.
                // Threads with neither get no key.
                val latestTs = latestMessage.createdAtTs.takeIf { it > 0L } ?: thread.updatedAtTs
                if (latestTs <= 0L) return@forEach
                val key = knownMessageTsKey(currentUserId, thread.id)
                val hasKnownValue = prefs.contains(key)
                val knownTs = prefs.getLong(key, 0L)

                // A thread seen for the first time is only recorded, never notified. This keeps
                // the first snapshot from announcing every existing message.
                if (!hasKnownValue || seedOnly) {
                    editor.putLong(key, latestTs)
                    hasPersistableChanges = true
                    return@forEach
                }

                // An equal timestamp counts as already seen.
                if (latestTs <= knownTs) return@forEach

                val effectiveUnreadCount = thread.unreadCount.coerceAtLeast(if (thread.hasUnread) 1 else 0)
                // The user's own latest message never triggers a notification.
                val hasIncomingUnread = latestMessage.sender.id != currentUserId && effectiveUnreadCount > 0
                if (emitNotifications && hasIncomingUnread && !isThreadMuted(thread.id) && canNotify()) {
                    ensureChannel()
                    showThreadNotification(thread, latestMessage)
                }
                // The timestamp advances even when the notification was suppressed (muted, no
                // permission, emitNotifications off). That message will not notify later.
                editor.putLong(key, latestTs)
                hasPersistableChanges = true
            }

        // All keys are written in one asynchronous apply, and only if something changed.
        if (hasPersistableChanges) {
            editor.apply()
        }
        return unreadCount
    }

    private fun showThreadNotification(
        thread: CommunicationThread,
        message: CommunicationMessage
    ) {
        val launchIntent = Intent(context, CommunicationActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("extra_open_thread_id", thread.id)
        }
        // Each thread gets its own request code, so FLAG_UPDATE_CURRENT does not overwrite another
        // thread's extra. Non-positive results become 1.
        val requestCode = (thread.id % Int.MAX_VALUE).toInt().coerceAtLeast(1)
        val pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            launchIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val title = context.getString(R.string.communication_notification_title, thread.name)
        val senderName = message.sender.fullName.ifBlank {
            context.getString(R.string.communication_sender_unknown)
        }
        val preview = context.getString(
            R.string.communication_notification_body,
            senderName,
            notificationPreview(message)
        )
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.solbevan_logo)
            .setContentTitle(title)
            .setContentText(preview)
            .setStyle(NotificationCompat.BigTextStyle().bigText(preview))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // One notification per thread, replaced by newer messages. For example, thread 12345 gives
        // 9000 + 2345 = 11345.
        val notificationId = NOTIFICATION_ID_BASE + (thread.id % 10_000L).toInt().coerceAtLeast(1)
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    private fun notificationPreview(message: CommunicationMessage): String {
        if (message.isDeleted) {
            return context.getString(R.string.communication_message_deleted_placeholder)
        }
        return message.body.trim().ifBlank {
            context.getString(R.string.communication_notification_empty_text)
        }
    }

    /**
     * API 33+ requires the runtime POST_NOTIFICATIONS grant. All versions also respect the user's
     * app-level notification switch.
     */
    private fun canNotify(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /**
     * Channels exist only on API 26+. An existing channel is left untouched, so the name and
     * description are set only at creation.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.communication_notification_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            description = context.getString(R.string.communication_notification_channel_description)
        }
        manager.createNotificationChannel(channel)
    }

    /**
     * The key includes the user id so accounts keep separate state, e.g. user 7 with thread 42
     * gives "last_known_message_ts_7_42".
     */
    private fun knownMessageTsKey(userId: Long, threadId: Long): String {
        return "$KEY_LAST_KNOWN_TS_PREFIX${userId}_$threadId"
    }

    companion object {
        private const val PREF_NAME = "communication_message_notifier"
        private const val KEY_LAST_KNOWN_TS_PREFIX = "last_known_message_ts_"
        private const val CHANNEL_ID = "solbevan_communication_messages"
        private const val NOTIFICATION_ID_BASE = 9000
    }
}
