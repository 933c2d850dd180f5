/*
 * Warms the sheets for a list of report rows at the same time by starting one async task per row
 * and waiting for all of them. Each task shares the same semaphore, completion counter and total,
 * so the semaphore alone limits how many sheets load at once.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun AppSyncRepository.warmInstallationReportSheets(
    rows: List<InstallationAllReportItem>,
    detailSemaphore: Semaphore,
    completedDetails: AtomicInteger,
    total: Int,
    reportProgress: (String, Float) -> Unit,
    year: Int,
    completedSteps: Int,
    stepStartFraction: Float,
    totalSteps: Int,
    repository: InstallationRepository
) {
    // The coroutineScope makes a failure in any child cancel its siblings and rethrow to the
    // caller; an empty list returns at once.
    coroutineScope {
        // Every child is created up front; each then waits on the semaphore inside the detail
        // warmer.
        rows.map { report ->
            async {
                warmInstallationReportSheetDetail(
                    detailSemaphore = detailSemaphore,
                    completedDetails = completedDetails,
                    total = total,
                    reportProgress = reportProgress,
                    year = year,
                    completedSteps = completedSteps,
                    stepStartFraction = stepStartFraction,
                    totalSteps = totalSteps,
                    report = report,
                    repository = repository
                )
            }
        }.awaitAll()
    }
}
