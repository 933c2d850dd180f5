/*
 * Wraps a planning reload as a sync step that reports 0 of 1, loads the dashboard with up to 5000
 * events, reports 1 of 1 and returns whether the network served the data.
 */
package com.solbevan.mobile.data.repository

/**
 * SyncAllTask's planning step: [planningSyncTask] with the step's progress reporter.
 */
internal fun PlanningSync(repository: AppSyncRepository, planningRepository: PlanningRepository): suspend ((String, Float) -> Unit) -> Boolean =
    { planningSyncTask(repository, planningRepository, it) }

private suspend fun planningSyncTask(
    repository: AppSyncRepository,
    planningRepository: PlanningRepository,
    reportProgress: (String, Float) -> Unit,
): Boolean {
    reportProgress(repository.syncCounter("Planning", 0, 1), 0f)
    val loaded = planningRepository.loadDashboardAndView(limitEvents = 5000)
    // A cache hit makes the step return false.
    val networkUsed = !loaded.fromCache
    reportProgress(repository.syncCounter("Planning", 1, 1), 1f)
    return networkUsed
}
