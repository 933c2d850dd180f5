/*
 * Pulls installation changes page by page, starting from a since cursor, and merges the items and
 * deleted ids from every page it accepts. The merged changes are applied to the repository in one
 * call. It returns the last accepted page with its lists replaced by the merged ones.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationSyncDelta

internal class SyncInstallationsDeltaOperation(
    private val since: String,
    private val limit: Int,
    private val repository: InstallationRepository,
) {
    suspend operator fun invoke(): InstallationSyncDelta {
        var cursor = since
        var nextPage = repository.api.getInstallationsSyncDelta(
            token = repository.requireToken(),
            since = cursor,
            limit = limit,
        )
        val aggregateItems = nextPage.items.toMutableList()
        val aggregateDeletedIds = nextPage.deletedIds.toMutableList()
        // The result is based on the last page that still carried changes
        var lastPage: InstallationSyncDelta = nextPage
        while (true) {
            lastPage = nextPage
            // Paging stops when the server reports no further pages or asks for a full refresh.
            if (!lastPage.hasMore || lastPage.requiresFullRefresh) break
            // A blank cursor falls back to the previous one, so the next request repeats the same
            // since value.
            val advancedCursor = lastPage.cursor.ifBlank { cursor }
            cursor = advancedCursor
            nextPage = repository.api.getInstallationsSyncDelta(
                token = repository.requireToken(),
                since = cursor,
                limit = limit,
            )
            // An empty page ends paging without becoming lastPage, so its cursor and flags are not
            // used in the result.
            if (nextPage.items.isEmpty() && nextPage.deletedIds.isEmpty()) break
            aggregateItems += nextPage.items
            aggregateDeletedIds += nextPage.deletedIds
        }
        repository.applyInstallationsDelta(aggregateItems, aggregateDeletedIds)
        // Duplicate deleted ids are removed only in the returned delta; applyInstallationsDelta
        // receives the list with any repeats.
        return lastPage.copy(
            items = aggregateItems,
            deletedIds = aggregateDeletedIds.distinct(),
        )
    }
}
