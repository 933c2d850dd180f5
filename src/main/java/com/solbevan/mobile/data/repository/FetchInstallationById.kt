/*
 * Fetches one installation from the server using the repository's token, merges a found item into
 * the installations cache and wraps it as a fresh result stamped with the current time. If the
 * token lookup, the call or the merge throws, the item is looked up by id in the saved cache and
 * returned with that cache's timestamp. The original error is rethrown when there is no cache or
 * no matching item.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.util.AppDebugLogger

suspend fun InstallationRepository.getInstallationById(
    installationId: Long
): CachedRepositoryResult<InstallationListItem?> {
    val callStartedAtMs = AppDebugLogger.start(
        "InstallationRepository",
        "getInstallationById",
        "installationId=$installationId"
    )
    return try {
        val token = requireToken()
        val installation = api.getInstallationById(token = token, installationId = installationId)
        // A null answer skips the merge, and the result still reports fromCache false with null
        // data.
        installation?.let { mergeInstallationIntoCache(it) }
        val result = CachedRepositoryResult(
            data = installation,
            fromCache = false,
            cachedAtMs = System.currentTimeMillis()
        )
        AppDebugLogger.success(
            "InstallationRepository",
            "getInstallationById",
            callStartedAtMs,
            "source=server | found=${installation != null}"
        )
        result
    } catch (error: Exception) {
        // Fall back to the cached copy; rethrow when it is not cached.
        val cache = readInstallationsCache()
        val cachedItem = cache?.items?.firstOrNull { it.id == installationId } ?: throw error
        val result = CachedRepositoryResult<InstallationListItem?>(
            data = cachedItem,
            fromCache = true,
            cachedAtMs = cache.cachedAtMs
        )
        AppDebugLogger.w(
            "InstallationRepository",
            "getInstallationById fallback cache | cachedAt=${cache.cachedAtMs} | ${AppDebugLogger.describe(error)}",
            error
        )
        result
    }
}
