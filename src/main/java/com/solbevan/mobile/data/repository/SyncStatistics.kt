package com.solbevan.mobile.data.repository

// Returns true only when neither the overview nor the databases came from the cache.
internal suspend fun AppSyncRepository.syncStatistics(
    statisticsRepository: StatisticsRepository,
    currentYear: Int,
    reportProgress: (detail: String, fraction: Float) -> Unit
): Boolean {
    reportProgress(syncCounter(label = "Statistiques", completed = 0, total = 2), 0f)
    // Overview is fetched first; each fetch reports half of the progress, e.g. step 1 of 2 gives
    // 0.5.
    val overview = statisticsRepository.getOverview(currentYear)
    reportProgress(syncCounter("Statistiques apercu", 1, 2), 0.5f)
    val databases = statisticsRepository.getDatabases(currentYear)
    reportProgress(syncCounter("Statistiques bases", 2, 2), 1f)
    return !overview.fromCache && !databases.fromCache
}

/**
 * SyncAllTask's step for this module, with the step's progress reporter.
 */
internal fun StatisticsSync(repository: AppSyncRepository, statisticsRepository: StatisticsRepository, currentYear: Int): suspend ((String, Float) -> Unit) -> Boolean =
    { repository.syncStatistics(statisticsRepository, currentYear, it) }
