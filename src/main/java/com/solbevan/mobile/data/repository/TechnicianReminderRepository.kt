/*
 * Fetches the signed-in technician's own reminders from the remote API and marks reminders done.
 * Each successful list is cached per user, and that cache is read back when a later fetch fails.
 * Both calls run on the IO dispatcher and require a non-blank session token. An HTTP 401 is never
 * replaced by cached data, so authentication failures always reach the caller.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.domain.model.TechnicianReminderItem
import com.solbevan.mobile.domain.model.TechnicianReminderUpdateResult
import com.solbevan.mobile.presentation.shared.SessionManager
import com.squareup.moshi.Types
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TechnicianReminderRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    /**
     * Entries live in their own namespace and are further scoped by user id.
     */
    private val cacheManager = OfflineCacheManager(context.applicationContext, CACHE_NAMESPACE)

    suspend fun getReminders(status: String, limit: Int = 300): List<TechnicianReminderItem> = withContext(Dispatchers.IO) {
        val cacheKey = listCacheKey(status, limit)
        val typeInfo = Types.newParameterizedType(List::class.java, TechnicianReminderItem::class.java)
        try {
            val reminders = api.getTechnicianReminders(
                token = requireToken(),
                status = status,
                scope = "mine",
                limit = limit
            )
            cacheManager.save(
                userId = currentUserId(),
                key = cacheKey,
                type = typeInfo,
                value = reminders
            )
            reminders
        } catch (throwable: Exception) {
            // This also covers the 401 that requireToken throws for a blank token, so a missing
            // session never falls back to stale cached reminders.
            if (throwable is ApiHttpException && throwable.statusCode == 401) {
                throw throwable
            }
            val cached = cacheManager.read<List<TechnicianReminderItem>>(
                userId = currentUserId(),
                key = cacheKey,
                type = typeInfo
            )
            // With no cached list, the original failure is rethrown.
            cached?.data ?: throw throwable
        }
    }

    suspend fun markDone(reminderId: Long): TechnicianReminderUpdateResult = withContext(Dispatchers.IO) {
        api.updateTechnicianReminderStatus(
            token = requireToken(),
            reminderId = reminderId,
            status = "done"
        )
    }

    private fun requireToken(): String {
        return sessionManager.getAuthToken().trim().ifBlank {
            throw ApiHttpException(401, "Session invalide")
        }
    }

    /**
     * 0 stands for no signed-in user, and it is still passed to the cache as the user id.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private fun listCacheKey(status: String, limit: Int): String {
        // For example, status " Done " with limit 0 gives the key "list:done:1", so variants in
        // case and spacing share one entry.
        return "list:${status.trim().lowercase(Locale.ROOT)}:${limit.coerceAtLeast(1)}"
    }

    private companion object {
        private const val CACHE_NAMESPACE = "technician_reminders"
    }
}
