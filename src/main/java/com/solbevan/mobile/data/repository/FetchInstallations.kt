package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationListItem
import com.solbevan.mobile.domain.model.InstallationSortOption
import com.solbevan.mobile.util.AppDebugLogger

suspend fun InstallationRepository.getInstallations(
    query: String,
    sort: InstallationSortOption
): CachedRepositoryResult<List<InstallationListItem>> {
    // Trimmed once so the server request, the log and the local fallback all use the same query.
    val normalizedQuery = query.trim()
    val callStartedAtMs = AppDebugLogger.start(
        "InstallationRepository",
        "getInstallations",
        "query=$normalizedQuery | sort=${sort.name}"
    )
    return try {
        val token = requireToken()
        val items = api.getInstallations(token = token, query = normalizedQuery, sort = sort.name)
        // Only an unfiltered result is saved, whatever sort produced it, so the cache holds the full list.
        if (normalizedQuery.isEmpty()) saveInstallationsCache(items)
        val result = CachedRepositoryResult(
            data = items,
            fromCache = false,
            cachedAtMs = System.currentTimeMillis()
        )
        AppDebugLogger.success(
            "InstallationRepository",
            "getInstallations",
            callStartedAtMs,
            "source=server | count=${items.size}"
        )
        result
    } catch (error: Exception) {
        // Fall back to the cached list, filtered and sorted locally.
        val cache = readInstallationsCache() ?: throw error
        // The saved list is unfiltered and may come from another sort, so query and sort are reapplied locally.
        val cachedItems = applyLocalQueryAndSort(cache.items, normalizedQuery, sort)
        val result = CachedRepositoryResult(
            data = cachedItems,
            fromCache = true,
            cachedAtMs = cache.cachedAtMs
        )
        AppDebugLogger.w(
            "InstallationRepository",
            "getInstallations fallback cache | cachedAt=${cache.cachedAtMs} | count=${cachedItems.size} | ${AppDebugLogger.describe(error)}",
            error
        )
        result
    }
}
