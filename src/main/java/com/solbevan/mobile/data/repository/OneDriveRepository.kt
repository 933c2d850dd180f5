/*
 * Loads OneDrive config and folder listings from the remote API, with an offline fallback kept per
 * user in an OfflineCacheManager under the "onedrive" namespace. Each load runs on Dispatchers.IO,
 * calls the API, caches the fresh value and returns it marked not from cache with the current
 * time. If any step throws, the last cached value for the same user and key comes back with its
 * stored timestamp. When nothing is cached, the original error is rethrown.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.domain.model.OneDriveConfig
import com.solbevan.mobile.domain.model.OneDriveFolderContent
import com.solbevan.mobile.presentation.shared.SessionManager
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class OneDriveRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager
) {
    private val cacheManager = OfflineCacheManager(context.applicationContext, CACHE_NAMESPACE)

    suspend fun getConfig(refresh: Boolean): CachedRepositoryResult<OneDriveConfig> = withContext(Dispatchers.IO) {
        try {
            val fresh = api.getOneDriveConfig(requireToken(), refresh = refresh)
            cacheManager.save(
                userId = currentUserId(),
                key = "config",
                type = OneDriveConfig::class.java,
                value = fresh
            )
            CachedRepositoryResult(data = fresh, fromCache = false, cachedAtMs = System.currentTimeMillis())
        } catch (error: Exception) {
            val cached = cacheManager.read(currentUserId(), "config", OneDriveConfig::class.java)
                ?: throw error
            CachedRepositoryResult(
                data = cached.data,
                fromCache = true,
                cachedAtMs = cached.cachedAtMs
            )
        }
    }

    suspend fun getFiles(folderId: String?, refresh: Boolean): CachedRepositoryResult<OneDriveFolderContent> = withContext(Dispatchers.IO) {
        // Null, blank and padded ids map to one cache key per folder. Null or "  " gives
        // folder:root, and " abc " gives folder:abc, while the API still receives folderId as
        // passed.
        val key = "folder:${folderId.orEmpty().trim().ifBlank { "root" }}"
        try {
            val fresh = api.getOneDriveFiles(requireToken(), folderId = folderId, refresh = refresh)
            cacheManager.save(
                userId = currentUserId(),
                key = key,
                type = OneDriveFolderContent::class.java,
                value = fresh
            )
            CachedRepositoryResult(data = fresh, fromCache = false, cachedAtMs = System.currentTimeMillis())
        } catch (error: Exception) {
            val cached = cacheManager.read(currentUserId(), key, OneDriveFolderContent::class.java)
                ?: throw error
            CachedRepositoryResult(
                data = cached.data,
                fromCache = true,
                cachedAtMs = cached.cachedAtMs
            )
        }
    }

    private fun requireToken(): String {
        return sessionManager.getAuthToken().ifBlank {
            throw IOException("Session invalide. Reconnecte-toi.")
        }
    }

    /**
     * With no signed-in user the id falls back to 0, so such entries are saved and read under that
     * id.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private companion object {
        private const val CACHE_NAMESPACE = "onedrive"
    }
}
