/*
 * Warms one report sheet while holding a permit of the shared semaphore, under a step key built
 * from the year and the report's identity fields. It then bumps the shared completion counter and
 * may publish progress.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.InstallationAllReportItem
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger

internal suspend fun AppSyncRepository.warmInstallationReportSheetDetail(
    detailSemaphore: Semaphore,
    completedDetails: AtomicInteger,
    total: Int,
    reportProgress: (String, Float) -> Unit,
    year: Int,
    completedSteps: Int,
    stepStartFraction: Float,
    totalSteps: Int,
    report: InstallationAllReportItem,
    repository: InstallationRepository
) {
    detailSemaphore.withPermit {
        warmStep("installations:report-sheet:$year:${report.reportId}:${report.reportNumero}:${report.reportDate}") {
            repository.warmInstallationReportSheet(report, year)
        }
    }
    val done = completedDetails.incrementAndGet()
    if (shouldReportCounterProgress(done, total, every = 25)) {
        reportProgress(
            syncCounter("Details rapports $year", done, total),
            stepProgress(completedSteps, stepStartFraction + (done.toFloat() / total * (1f - stepStartFraction)), totalSteps)
        )
    }
}
