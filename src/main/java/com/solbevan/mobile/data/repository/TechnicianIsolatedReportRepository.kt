/*
 * Serves the technician isolated-report screens. Installation search is handed to
 * InstallationRepository. Options and history are fetched from RemoteApiService first and then
 * saved to an OfflineCacheManager namespace, keyed by the current user. If a fetch fails for any
 * reason other than a 401, the last cached copy for the same user and key is returned; if nothing
 * is cached, the original exception is rethrown. Submitting a report goes straight to the API with
 * no cache.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.OfflineCacheManager
import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportHistoryItem
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportOptions
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitPayload
import com.solbevan.mobile.domain.model.TechnicianIsolatedReportSubmitResult
import com.solbevan.mobile.presentation.shared.SessionManager
import com.squareup.moshi.Types
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Unless another instance is passed, the installation repository is built from the same
 * application context, API and session manager.
 */
class TechnicianIsolatedReportRepository(
    context: Context,
    private val api: RemoteApiService,
    private val sessionManager: SessionManager,
    private val installationRepository: InstallationRepository = InstallationRepository(context.applicationContext, api, sessionManager)
) {
    private val cacheManager = OfflineCacheManager(context.applicationContext, CACHE_NAMESPACE)

    suspend fun searchInstallations(query: String): List<InstallationListItem> = withContext(Dispatchers.IO) {
        // The query is trimmed and results are sorted by installation code; only the result's data
        // list is returned.
        installationRepository.getInstallations(query = query.trim(), sort = InstallationSortOption.CODE).data
    }

    suspend fun getOptions(): TechnicianIsolatedReportOptions = withContext(Dispatchers.IO) {
        try {
            // requireToken runs inside the try, so a blank session raises its 401 here and the
            // catch rethrows it instead of reading the cache.
            val remote = api.getTechnicianIsolatedReportOptions(token = requireToken())
            // The save happens only after a successful fetch, so the cached options are always the
            // last copy the server returned for this user.
            cacheManager.save(
                userId = currentUserId(),
                key = "options",
                type = TechnicianIsolatedReportOptions::class.java,
                value = remote
            )
            remote
        } catch (exception: Exception) {
            // An invalid session must surface; other failures fall back to the offline cache.
            if (exception is ApiHttpException && exception.statusCode == 401) {
                throw exception
            }
            // A missing cache entry gives null, and then the original network exception is
            // rethrown to the caller.
            cacheManager.read(
                userId = currentUserId(),
                key = "options",
                type = TechnicianIsolatedReportOptions::class.java
            )?.data ?: throw exception
        }
    }

    suspend fun getHistory(limit: Int = 3000): List<TechnicianIsolatedReportHistoryItem> = withContext(Dispatchers.IO) {
        // The key includes the limit, so each limit has its own cached list. Limits below 1 are
        // keyed as 1, while the API still receives the raw value.
        val key = "history:${limit.coerceAtLeast(1)}"
        // Moshi needs this parameterized List type to write and read a generic list, and the same
        // type is used for both save and read.
        val listType = Types.newParameterizedType(
            List::class.java,
            TechnicianIsolatedReportHistoryItem::class.java
        )
        try {
            val remote = api.getTechnicianIsolatedReportHistory(token = requireToken(), limit = limit)
            cacheManager.save(
                userId = currentUserId(),
                key = key,
                type = listType,
                value = remote
            )
            remote
        } catch (exception: Exception) {
            // An invalid session must surface; other failures fall back to the offline cache.
            if (exception is ApiHttpException && exception.statusCode == 401) {
                throw exception
            }
            cacheManager.read<List<TechnicianIsolatedReportHistoryItem>>(
                userId = currentUserId(),
                key = key,
                type = listType
            )?.data ?: throw exception
        }
    }

    suspend fun submitReport(
        payload: TechnicianIsolatedReportSubmitPayload
    ): TechnicianIsolatedReportSubmitResult = withContext(Dispatchers.IO) {
        // There is no fallback here: every failure, including a 401, goes straight to the caller.
        api.submitTechnicianIsolatedReport(token = requireToken(), payload = payload)
    }

    private fun requireToken(): String {
        // A token that is blank after trimming becomes ApiHttpException(401), the one status the
        // fallbacks treat as fatal.
        return sessionManager.getAuthToken()
            .trim()
            .ifBlank { throw ApiHttpException(401, "Session invalide") }
    }

    /**
     * With no logged-in user, cache entries are stored under user id 0.
     */
    private fun currentUserId(): Long = sessionManager.getCurrentUser()?.id ?: 0L

    private companion object {
        const val CACHE_NAMESPACE = "technician_isolated_reports"
    }
}
