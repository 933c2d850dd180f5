/*
 * Fetches and edits the upcoming-updates text through the API, always sending the session token,
 * and keeps the latest result in two cache levels: an in-memory entry and a JSON string in private
 * shared preferences. Both network methods run on the IO dispatcher and call saveCache only after
 * the request succeeds. Every cache read goes through getCachedEntry, which checks memory first
 * and otherwise parses the stored JSON back into memory.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.UpcomingUpdatesApiService
import com.solbevan.mobile.data.remote.toDomain
import com.solbevan.mobile.domain.model.UpcomingUpdatesInfo
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class UpcomingUpdatesRepository(
    context: Context,
    private val api: UpcomingUpdatesApiService,
    private val sessionManager: SessionManager
) {

    companion object {
        private const val PREF_NAME = "upcoming_updates_cache"
        private const val KEY_CACHE_JSON = "cache_json"
    }

    private val appContext = context.applicationContext
    /**
     * Lazy, so the preferences file is opened only on the first cache read or write.
     */
    private val prefs by lazy { appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE) }

    private data class CachedEntry(
        val data: UpcomingUpdatesInfo,
        val cachedAtMs: Long
    )

    private var memoryCache: CachedEntry? = null

    suspend fun getUpcomingUpdates(): UpcomingUpdatesInfo = withContext(Dispatchers.IO) {
        val token = requireToken()
        val response = api.getUpcomingUpdates(token)
        val data = response.toDomain()
        saveCache(data)
        data
    }

    suspend fun updateUpcomingUpdates(content: String): UpcomingUpdatesInfo = withContext(Dispatchers.IO) {
        val token = requireToken()
        // Read before the request so the old canManage flag survives after saveCache replaces the
        // entry.
        val cachedBefore = getAnyCache()
        val saved = api.updateUpcomingUpdates(token, content)
        // The response counts as empty only when content and updatedAt are both blank and path is
        // null, which costs one extra GET.
        val resolved = if (
            saved.content.isBlank() &&
            saved.updatedAt.isBlank() &&
            saved.path == null
        ) {
            // The update response carries no data; fetch the stored version instead.
            api.getUpcomingUpdates(token).toDomain()
        } else {
            saved.toDomain()
        }
        // Keep the manage permission if the previously cached copy had it.
        val data = resolved.copy(
            canManage = resolved.canManage || (cachedBefore?.canManage == true)
        )
        saveCache(data)
        data
    }

    fun getFreshCache(maxAgeMs: Long): UpcomingUpdatesInfo? {
        val cached = getCachedEntry() ?: return null
        val age = System.currentTimeMillis() - cached.cachedAtMs
        // Example: saved at 1000, now 1500 and maxAgeMs 600 gives age 500, so the data is fresh. A
        // clock set backwards gives a negative age, and an entry with cachedAtMs 0 gives a very
        // large age, so both return null.
        return if (age in 0..maxAgeMs) cached.data else null
    }

    fun getAnyCache(): UpcomingUpdatesInfo? = getCachedEntry()?.data

    private fun requireToken(): String {
        val token = sessionManager.getAuthToken()
        // A blank token fails here, before any network call.
        if (token.isBlank()) throw IOException("Session invalide. Reconnecte-toi.")
        return token
    }

    private fun getCachedEntry(): CachedEntry? {
        memoryCache?.let { return it }
        // A missing key reads as an empty string and is treated as no cache.
        val raw = prefs.getString(KEY_CACHE_JSON, "").orEmpty()
        if (raw.isBlank()) return null
        // Any malformed JSON gives null instead of throwing.
        val parsed = runCatching {
            val obj = JSONObject(raw)
            CachedEntry(
                data = UpcomingUpdatesInfo(
                    content = obj.optString("content").orEmpty(),
                    updatedAtRaw = obj.optString("updatedAtRaw").orEmpty(),
                    updatedAtTs = obj.optLong("updatedAtTs", 0L).takeIf { it > 0L },
                    canManage = obj.optBoolean("canManage", false),
                    path = obj.optString("path").takeIf { obj.has("path") && !obj.isNull("path") }?.trim()?.takeIf { it.isNotBlank() }
                ),
                cachedAtMs = obj.optLong("cachedAtMs", 0L).takeIf { it > 0L } ?: 0L
            )
        }.getOrNull()
        // A failed parse also stores null, so the next call reads the preferences again.
        memoryCache = parsed
        return parsed
    }

    private fun saveCache(item: UpcomingUpdatesInfo) {
        val now = System.currentTimeMillis()
        // Memory is updated at once, while apply writes the preferences in the background.
        memoryCache = CachedEntry(item, now)
        prefs.edit()
            .putString(
                KEY_CACHE_JSON,
                JSONObject()
                    .put("content", item.content)
                    .put("updatedAtRaw", item.updatedAtRaw)
                    .put("updatedAtTs", item.updatedAtTs ?: 0L)
                    .put("canManage", item.canManage)
                    .put("path", item.path)
                    .put("cachedAtMs", now)
                    .toString()
            )
            .apply()
    }
}
