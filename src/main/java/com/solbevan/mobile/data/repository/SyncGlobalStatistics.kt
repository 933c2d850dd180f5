/*
 * Refreshes the current year's global statistics as a single yearly period. Progress is reported
 * as one step, going from 0 of 1 to 1 of 1.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.GlobalStatsGranularity

internal suspend fun AppSyncRepository.syncGlobalStatistics(
    globalStatsRepository: GlobalStatsRepository,
    currentYear: Int,
    reportProgress: (detail: String, fraction: Float) -> Unit
): Boolean {
    reportProgress(syncCounter(label = "Statistiques globales", completed = 0, total = 1), 0f)
    // The fetch forces a refresh, yet the result still carries a fromCache flag, which becomes the
    // step's outcome.
    val globalStats = globalStatsRepository.getGlobalStats(
        fromYear = currentYear,
        toYear = currentYear,
        period = GlobalStatsGranularity.YEAR,
        forceRefresh = true
    )
    reportProgress(syncCounter("Statistiques globales", 1, 1), 1f)
    // For example, fromCache true gives false, so the caller can tell cached data from a fresh
    // fetch.
    return !globalStats.fromCache
}

/**
 * SyncAllTask's step for this module, with the step's progress reporter.
 */
internal fun GlobalStatsSync(repository: AppSyncRepository, globalStatsRepository: GlobalStatsRepository, currentYear: Int): suspend ((String, Float) -> Unit) -> Boolean =
    { repository.syncGlobalStatistics(globalStatsRepository, currentYear, it) }
