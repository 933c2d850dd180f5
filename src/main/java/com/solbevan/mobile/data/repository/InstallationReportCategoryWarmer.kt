/*
 * Pages through one year's installation reports for one category, 500 rows per request, sorted
 * newest first, and publishes the loaded and total counts through the shared Ref holders and the
 * progress callback after each page. When paging ends it saves the collected rows as the category
 * index. If a manifest module is given, it also records sync state with the row count. Rows of the
 * "all" category are also appended to detailRows for later sheet warming.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.offline.SyncStateRepository
import com.solbevan.mobile.domain.model.AppSyncManifestModule
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import kotlin.jvm.internal.Ref

internal suspend fun AppSyncRepository.warmInstallationReportCategory(
    repository: InstallationRepository,
    year: Int,
    category: String,
    categoryLoadedRows: Ref.IntRef,
    categoryTotalRows: Ref.ObjectRef<Int?>,
    reportProgress: (String, Float) -> Unit,
    categoryLabel: String,
    completedSteps: Ref.IntRef,
    listStepWeight: Float,
    totalSteps: Int,
    detailRows: MutableList<InstallationAllReportItem>,
    reportModule: AppSyncManifestModule?,
    syncStateRepository: SyncStateRepository,
    ownerUserId: Long
) {
    var page = 1
    var loadedForCategory = 0
    val categoryRows = mutableListOf<InstallationAllReportItem>()
    // Stays null until a page reports a positive pagination totalRows, or failing that a positive
    // reportsCount; after that the first such value is kept.
    var ownerTotalReports: Int? = null
    do {
        val reportsPage = repository.getAllInstallationReports(
            year,
            null,
            null,
            category,
            page = page,
            perPage = 500,
            sort = "date_desc",
            includeCount = true
        )
        loadedForCategory += reportsPage.reports.size
        categoryRows += reportsPage.reports
        if (ownerTotalReports == null) {
            ownerTotalReports = reportsPage.pagination.totalRows.takeIf { it > 0 } ?: reportsPage.reportsCount.takeIf { it > 0 }
        }
        categoryLoadedRows.element = loadedForCategory
        categoryTotalRows.element = ownerTotalReports
        // With no server count, the counter total is unknown while more pages remain and becomes
        // the loaded count on the last page, e.g. 500 of unknown, then 730 of 730.
        val categoryTotal = ownerTotalReports ?: if (reportsPage.pagination.hasNextPage) null else loadedForCategory
        val categoryFraction = reportListFraction(
            loadedRows = loadedForCategory,
            knownTotalRows = ownerTotalReports,
            page = page,
            totalPages = reportsPage.pagination.totalPages,
            hasNextPage = reportsPage.pagination.hasNextPage
        )
        reportProgress(
            syncCounter(
                "Rapports $categoryLabel $year",
                loadedForCategory,
                categoryTotal
            ),
            stepProgress(completedSteps.element, categoryFraction * listStepWeight, totalSteps)
        )
        if (category == "all") {
            detailRows += reportsPage.reports
        }
        page += 1
    } while (reportsPage.pagination.hasNextPage)
    // The saved total prefers the server count and falls back to the rows actually loaded.
    repository.saveAllReportsIndex(year, category, categoryRows, ownerTotalReports ?: loadedForCategory)
    reportModule?.let { module ->
        syncStateRepository.save(
            ownerUserId,
            module.key,
            module.cursor,
            module.version,
            module.permissionHash,
            ownerTotalReports ?: loadedForCategory,
            module.requiresFullRefresh
        )
    }
}
