/*
 * Runs the offline sync for a user and the steps it is built from. syncAll moves to the IO
 * dispatcher, hands itself to SyncAllTask and turns an HTTP 401 into a session error. The helpers
 * replay pending action queues, warm technician caches and download installation report indexes
 * and sheets per year and category. For each report module they compare the stored sync state with
 * the manifest to choose between skipping, applying a cursor-based delta and doing a full
 * download. warmStep and syncModule keep one failing step from stopping the run, and the counter
 * and fraction helpers turn step counts into progress labels and values clamped to 0..1.
 */
package com.solbevan.mobile.data.repository

import android.content.Context
import com.solbevan.mobile.data.remote.RemoteApiService
import com.solbevan.mobile.data.repository.offline.SyncStateRepository
import com.solbevan.mobile.domain.model.AppSyncManifest
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.domain.model.InstallationAllReportItem
import com.solbevan.mobile.presentation.shared.SessionManager
import com.solbevan.mobile.util.AppDebugLogger
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * The API and session are internal so that code in the same module that is given this instance can
 * reach them.
 */
class AppSyncRepository(
    context: Context,
    internal val api: RemoteApiService,
    internal val sessionManager: SessionManager
) {

    /**
     * Keeps the application context, which lives as long as the process, instead of the context
     * passed in.
     */
    internal val appContext = context.applicationContext


    suspend fun syncAll(
        user: AppUser,
        onProgress: (AppSyncProgress) -> Unit = {}
    ): AppSyncResult {
        return withContext(Dispatchers.IO) {
            // The value returned by start is handed back to failure, so the error log entry
            // belongs to this run.
            val startedAt = AppDebugLogger.start(TAG, "syncAll", "userId=${user.id}")
            try {
                // The queues are replayed first, then each module the user may open is refreshed
                // and its offline caches warmed (SyncAllTask).
                SyncAllTask(user, this@AppSyncRepository, onProgress)()
            } catch (error: Exception) {
                AppDebugLogger.failure(TAG, "syncAll", startedAt, error, "userId=${user.id}")
                // Only a 401 is replaced, by an IllegalStateException. Every other exception,
                // cancellation included, is logged and then rethrown unchanged.
                throw if (error is ApiHttpException && error.statusCode == 401) IllegalStateException("Session expiree ou incomplete") else error
            }
        }
    }

    internal suspend fun replayPendingQueues(
        user: AppUser,
        installationsRepository: InstallationRepository,
        technicianMaintenanceRepository: TechnicianMaintenanceRepository,
        technicianSafetyStudyRepository: TechnicianSafetyStudyRepository,
        technicianInterventionRepository: TechnicianInterventionRepository,
        technicianWorkOrderRepository: TechnicianWorkOrderRepository,
        leaveRepository: LeaveRequestRepository?,
        stockRepository: StockRepository?,
        reportProgress: (String, Float) -> Unit
    ) {
        // The installations queue is always replayed first. Technician queues run only when the
        // user can open the technician menu, and the leave and stock queues run only when their
        // repositories are given.
        val replaySteps = buildList {
            add(SyncWarmStep("Installations", "replay:installations") { installationsRepository.replayPendingActionsOnce() })
            if (user.canAccessTechnicianMenu()) {
                add(SyncWarmStep("Maintenances", "replay:maintenance") { technicianMaintenanceRepository.replayPendingActionsOnce() })
                add(SyncWarmStep("Interventions", "replay:interventions") { technicianInterventionRepository.replayPendingActionsOnce() })
                add(SyncWarmStep("Bons de travail", "replay:work_orders") { technicianWorkOrderRepository.replayPendingActionsOnce() })
                add(SyncWarmStep("Etudes securite", "replay:safety_studies") { technicianSafetyStudyRepository.replayPendingActionsOnce() })
            }
            if (leaveRepository != null) add(SyncWarmStep("Demandes", "replay:demandes") { leaveRepository.replayPendingActionsOnce() })
            if (stockRepository != null) add(SyncWarmStep("Stock", "replay:stock") { stockRepository.replayPendingActionsOnce() })
        }

        // The list always holds the installations step, so the floor of one only keeps the
        // divisions below defined.
        val totalSteps = replaySteps.size.coerceAtLeast(1)
        // With all seven steps, index 2 (Interventions) reports 2/7 ≈ 0.29 before it runs and 3/7
        // ≈ 0.43 after, for example "Interventions: 3 traites / 7".
        reportProgress(syncCounter("File d'attente", 0, totalSteps, "traite", "traites"), 0f)
        replaySteps.forEachIndexed { index, step ->
            reportProgress(syncCounter(step.label, index, totalSteps, "traite", "traites"), index.toFloat() / totalSteps)
            // warmStep logs and swallows ordinary failures, so one broken queue does not stop the
            // replay of the others. A 401 or a cancellation still ends the replay.
            warmStep(step.key, step.block)
            reportProgress(syncCounter(step.label, index + 1, totalSteps, "traite", "traites"), (index + 1).toFloat() / totalSteps)
        }
    }

    internal suspend fun warmInstallationReportCaches(
        repository: InstallationRepository,
        currentYear: Int,
        manifest: AppSyncManifest?,
        syncStateRepository: SyncStateRepository,
        ownerUserId: Long,
        reportProgress: (String, Float) -> Unit
    ) {
        // For current year Y this yields [Y, Y-1], with no year below 2019. If Y itself is below
        // 2019 the range is empty and nothing runs.
        val years = (currentYear downTo (currentYear - REPORT_SYNC_YEAR_COUNT + 1).coerceAtLeast(2019)).toList()
        val categories = INSTALLATION_REPORT_SYNC_CATEGORIES
        // Each (year, category) pair counts as one step, so two years times seven categories gives
        // 14 steps.
        val totalSteps = (years.size * categories.size).coerceAtLeast(1)
        var completedSteps = 0

        for (year in years) {
            for (reportCategory in categories) {
                val categoryLabel = reportSyncCategoryLabel(reportCategory)
                // Only the "all" category gives its report list 0.35 of the step, because the rest
                // of that step is used by the sheet warmup called below. Other categories use the
                // whole step for the list.
                val loadingWeight = if (reportCategory == "all") REPORT_LIST_PROGRESS_WEIGHT else 1f

                // A null total makes syncCounter print "total en cours" instead of a number.
                reportProgress(syncCounter("Rapports $categoryLabel $year", 0, null), stepProgress(completedSteps, 0f, totalSteps))

                val reports = mutableListOf<InstallationAllReportItem>()
                var loadedCount = 0
                var knownTotal: Int? = null
                // Without a manifest entry for "reports:year:category", no sync state is read and
                // the code always falls through to a full download.
                val module = manifest?.module("reports:$year:$reportCategory")
                val syncState = if (module != null) syncStateRepository.get(ownerUserId, module.key) else null

                // The cached count must be positive, so an empty local index is never treated as
                // up to date even when the version and hash match.
                val cachedCount = repository.cachedAllReportsIndexCount(year, reportCategory)
                // The local index already matches the manifest version and permissions.
                val upToDate = module != null && syncState != null &&
                    syncState.version == module.version &&
                    syncState.permissionHash == module.permissionHash &&
                    cachedCount > 0
                var needsFullSync = !upToDate

                if (upToDate) {
                    loadedCount = cachedCount
                    knownTotal = cachedCount
                    reportProgress("Rapports $categoryLabel $year deja a jour", stepProgress(completedSteps, loadingWeight, totalSteps))
                } else if (module != null && syncState != null &&
                    syncState.permissionHash == module.permissionHash &&
                    syncState.cursor.isNotBlank() &&
                    repository.hasAllReportsIndex(year, reportCategory) &&
                    !module.requiresFullRefresh
                ) {
                    // Incremental update from the stored cursor; any failure falls back to a full download.
                    val deltaApplied = runCatching {
                        val delta = repository.syncAllReportsDelta(year, reportCategory, syncState.cursor, REPORT_PAGE_SIZE)
                        // The delta is rejected if the server asks for a full refresh, or if the
                        // local index count read after the call differs from the server's
                        // currentCount.
                        if (delta.requiresFullRefresh ||
                            repository.cachedAllReportsIndexCount(year, reportCategory) != delta.currentCount
                        ) {
                            return@runCatching false
                        }
                        // Blank cursor or version values from the delta fall back to the
                        // manifest's values before they are stored.
                        syncStateRepository.save(
                            ownerUserId,
                            module.key,
                            delta.cursor.ifBlank { module.cursor },
                            delta.version.ifBlank { module.version },
                            module.permissionHash,
                            delta.currentCount
                        )
                        // After a delta, loadedCount is the number of changed items, while
                        // knownTotal is the full count.
                        loadedCount = delta.items.size
                        knownTotal = delta.currentCount
                        reportProgress(syncCounter("Rapports $categoryLabel $year", delta.items.size, delta.currentCount), stepProgress(completedSteps, loadingWeight, totalSteps))
                        true
                    }.getOrElse { error ->
                        AppDebugLogger.w(TAG, "reports delta failed, falling back to full sync | year=$year | category=$reportCategory | ${AppDebugLogger.describe(error)}", error)
                        false
                    }
                    needsFullSync = !deltaApplied
                }

                if (needsFullSync) {
                    // If the download fails, warmStep swallows the error and the sync state is not
                    // saved, so the next run still sees this module as stale.
                    warmStep("installations:reports:$year:$reportCategory") {
                        // With a total, the fraction is rows/total: 200 of 800 rows for "all"
                        // gives 0.25 × 0.35 = 0.0875 of the step. Without a total,
                        // reportListFraction returns 1, so the bar jumps to the end of the list
                        // share.
                        val rows = repository.getCachedOrRefreshAllReports(year, reportCategory) { rowsLoaded, total ->
                            loadedCount = rowsLoaded
                            if (total != null) knownTotal = total
                            reportProgress(syncCounter("Rapports $categoryLabel $year", rowsLoaded, total), stepProgress(completedSteps, reportListFraction(rowsLoaded, total, rowsLoaded, if (total != null) 1 else 0, false) * loadingWeight, totalSteps))
                        }
                        reports.addAll(rows)
                        loadedCount = rows.size
                        reportProgress(syncCounter("Rapports $categoryLabel $year", rows.size, knownTotal ?: rows.size), stepProgress(completedSteps, loadingWeight, totalSteps))
                        if (module != null) {
                            // The stored count falls back to the number of rows returned when the
                            // server never sent a total.
                            syncStateRepository.save(ownerUserId, module.key, module.cursor, module.version, module.permissionHash, knownTotal ?: rows.size, module.requiresFullRefresh)
                        }
                    }
                }

                // Sheets are warmed only for "all". If the list was skipped, applied as a delta or
                // downloaded empty, the cached "all" index supplies the reports instead.
                if (reportCategory == "all") {
                    warmInstallationReportSheetCaches(
                        repository = repository,
                        year = year,
                        reports = reports.ifEmpty { repository.cachedAllReportsIndexItems(year, "all") },
                        manifest = manifest,
                        syncStateRepository = syncStateRepository,
                        ownerUserId = ownerUserId,
                        reportProgress = reportProgress,
                        completedSteps = completedSteps,
                        totalSteps = totalSteps,
                        stepStartFraction = REPORT_LIST_PROGRESS_WEIGHT
                    )
                }

                // The step counts as done even when its download failed, so overall progress still
                // reaches 1.
                completedSteps += 1
                reportProgress(syncCounter("Rapports $categoryLabel $year", loadedCount, knownTotal ?: loadedCount), completedSteps.toFloat() / totalSteps)
            }
        }
    }

    /**
     * A sheet step starts at stepStartFraction of the current report step and ends at 1.
     */
    private suspend fun warmInstallationReportSheetCaches(
        repository: InstallationRepository,
        year: Int,
        reports: List<InstallationAllReportItem>,
        manifest: AppSyncManifest?,
        syncStateRepository: SyncStateRepository,
        ownerUserId: Long,
        reportProgress: (String, Float) -> Unit,
        completedSteps: Int,
        totalSteps: Int,
        stepStartFraction: Float
    ) {
        // Only reports with an id are kept, and each report sheet is fetched once.
        val sheetReports = reports
            .filter { it.reportId.isNotBlank() }
            .distinctBy { "${it.reportId}:${it.reportNumero}:${it.reportDate}" }
        // Sheets have their own manifest module per year, separate from the report-list modules.
        val module = manifest?.module("report_sheets:$year")
        val syncState = if (module != null) syncStateRepository.get(ownerUserId, module.key) else null

        // Unlike the report list, no local count is checked here; a matching version and
        // permission hash are enough to skip the step.
        if (module != null && syncState != null &&
            syncState.version == module.version &&
            syncState.permissionHash == module.permissionHash
        ) {
            reportProgress("Details rapports $year deja a jour", stepProgress(completedSteps, 1f, totalSteps))
            return
        }

        if (module != null && syncState != null &&
            syncState.permissionHash == module.permissionHash &&
            syncState.cursor.isNotBlank() &&
            !module.requiresFullRefresh
        ) {
            // Pages through sheet changes since the stored cursor; any failure falls back to a full warmup.
            val deltaApplied = runCatching {
                // Cursor and version start from the manifest and are replaced by each page's
                // non-blank values, so the last page decides what gets stored.
                var cursor = module.cursor
                var version = module.version
                var pageCursor: String? = null
                var knownTotal = 0
                var processed = 0
                while (true) {
                    // Every page uses the stored cursor as the starting point, and pageCursor
                    // moves through the pages.
                    val changes = repository.getReportSheetChanges(year, syncState.cursor, pageCursor, REPORT_PAGE_SIZE)
                    if (changes.requiresFullRefresh) return@runCatching false
                    // The total never shrinks from one page to the next: a later page reporting a
                    // lower currentCount keeps the earlier value.
                    val total = changes.currentCount.coerceAtLeast(knownTotal)
                    if (changes.items.isNotEmpty()) {
                        repository.warmReportSheetsBatch(year, changes.items)
                        processed += changes.items.size
                    }
                    cursor = changes.cursor.ifBlank { cursor }
                    version = changes.version.ifBlank { version }
                    pageCursor = changes.pageCursor
                    // Example: 500 of 1200 processed gives 0.4167, and 0.35 + 0.4167 × 0.65 ≈ 0.62
                    // of the step. A zero total counts as complete.
                    val fraction = if (total > 0) processed.toFloat() / total else 1f
                    reportProgress(
                        syncCounter("Details rapports $year", processed, total.takeIf { it > 0 }),
                        stepProgress(completedSteps, REPORT_LIST_PROGRESS_WEIGHT + fraction * (1f - REPORT_LIST_PROGRESS_WEIGHT), totalSteps)
                    )
                    // State is saved only after the last page. An error on a later page leaves the
                    // stored cursor unchanged, and the full warmup below runs instead.
                    if (!changes.hasMore) {
                        syncStateRepository.save(ownerUserId, module.key, cursor, version, module.permissionHash, total)
                        break
                    }
                    knownTotal = total
                }
                true
            }.getOrElse { error ->
                AppDebugLogger.w(TAG, "report sheet delta failed, falling back to full warmup | year=$year | ${AppDebugLogger.describe(error)}", error)
                false
            }
            // A failed or rejected delta falls through to the full warmup.
            if (deltaApplied) return
        }

        // With nothing to fetch, the step is marked complete and no sync state is saved.
        if (sheetReports.isEmpty()) {
            reportProgress(syncCounter("Details rapports $year", 0, 0), stepProgress(completedSteps, 1f, totalSteps))
            return
        }

        val totalReports = sheetReports.size
        // Progress resumes at the list share (0.35 for "all") instead of starting from zero.
        reportProgress(syncCounter("Details rapports $year", 0, totalReports), stepProgress(completedSteps, stepStartFraction, totalSteps))

        // The counter and permit pool are created for each call and handed to the parallel fetch
        // code. The counter is atomic because those fetches run concurrently.
        val completed = AtomicInteger(0)
        val semaphore = Semaphore(REPORT_DETAIL_PARALLELISM)

        // The sheets are fetched in parallel, at most six at once; progress goes out on the
        // first sheet, every 25th and the last.
        warmInstallationReportSheets(sheetReports, semaphore, completed, totalReports, reportProgress, year, completedSteps, stepStartFraction, totalSteps, repository)

        // Without a manifest module there is no key to record, so this full warmup runs again on
        // the next sync.
        if (module == null) return
        syncStateRepository.save(ownerUserId, module.key, module.cursor, module.version, module.permissionHash, totalReports, module.requiresFullRefresh)
    }

    /**
     * Sixteen fixed calls run in order, each inside warmStep. Their return values are discarded,
     * and a failure in one does not stop the rest unless it is a 401 or a cancellation.
     */
    internal suspend fun warmTechnicianCaches(
        maintenanceRepository: TechnicianMaintenanceRepository,
        interventionRepository: TechnicianInterventionRepository,
        workOrderRepository: TechnicianWorkOrderRepository,
        safetyStudyRepository: TechnicianSafetyStudyRepository,
        reminderRepository: TechnicianReminderRepository,
        isolatedReportRepository: TechnicianIsolatedReportRepository,
        reportProgress: (String, Float) -> Unit
    ) {
        val steps = listOf<suspend () -> Unit>(
            { maintenanceRepository.loadTodoInstallations() },
            { maintenanceRepository.getDoneMaintenances() },
            { maintenanceRepository.loadGlobalMaterialArticleOptions() },
            { interventionRepository.getSummary() },
            { interventionRepository.getInterventions("pending") },
            { interventionRepository.getInterventions("history") },
            { workOrderRepository.getCreateOptions() },
            { workOrderRepository.getCreationInstallations() },
            { workOrderRepository.loadGlobalMaterialArticleOptions() },
            { workOrderRepository.getWorkOrders("pending") },
            { safetyStudyRepository.getStudies("todo") },
            { safetyStudyRepository.getStudies("history") },
            { reminderRepository.getReminders("history") },
            { reminderRepository.getReminders("pending") },
            { isolatedReportRepository.getHistory() },
            { isolatedReportRepository.getOptions() }
        )

        // With 16 steps, index 3 reports 3/16 = 0.1875 before it runs and 0.25 after. The log key
        // "technician:3" names the step only by its position, so reordering the list changes the
        // keys.
        steps.forEachIndexed { index, step ->
            reportProgress(syncCounter("Caches technicien", index, steps.size), index.toFloat() / steps.size)
            warmStep("technician:$index") { step() }
            reportProgress(syncCounter("Caches technicien", index + 1, steps.size), (index + 1).toFloat() / steps.size)
        }
    }

    /**
     * The block takes a progress callback and returns a Boolean, the shape syncModule expects.
     */
    internal data class SyncTask(
        val moduleName: String,
        val block: suspend ((String, Float) -> Unit) -> Boolean
    )

    /**
     * The label is shown in progress text and the key identifies the step in warmStep's logs.
     */
    internal data class SyncWarmStep(
        val label: String,
        val key: String,
        val block: suspend () -> Unit
    )

    /**
     * Any failure except HTTP 401 or cancellation is logged and swallowed so later steps still
     * run; a 401 or a cancellation propagates and ends the whole sync.
     */
    internal suspend fun warmStep(step: String, block: suspend () -> Unit) {
        /**
         * The cancellation check is needed because CancellationException is itself an Exception
         * and would otherwise be swallowed here.
         */
        try {
            block()
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            if (error is ApiHttpException && error.statusCode == 401) throw error
            AppDebugLogger.w(TAG, "warm step failed | step=$step | ${AppDebugLogger.describe(error)}", error)
        }
    }

    /**
     * Sorts the module name into exactly one list: updated when the block returns true, cached
     * when it returns false, failed when it throws. A 401 is rethrown without being recorded.
     */
    internal suspend fun syncModule(
        moduleName: String,
        updated: MutableList<String>,
        cached: MutableList<String>,
        failed: MutableList<String>,
        block: suspend ((String, Float) -> Unit) -> Boolean
    ) {
        val startedAt = AppDebugLogger.start(TAG, "syncModule", "module=$moduleName")
        try {
            // The block gets a no-op callback, so any progress it reports is dropped.
            val fresh: (String, Float) -> Unit = { _, _ -> }
            val didRefresh = block(fresh)
            if (didRefresh) {
                updated.add(moduleName)
                AppDebugLogger.success(TAG, "syncModule", startedAt, "module=$moduleName | source=server")
            } else {
                cached.add(moduleName)
                AppDebugLogger.success(TAG, "syncModule", startedAt, "module=$moduleName | source=cache")
            }
        } catch (error: Exception) {
            if (error is ApiHttpException && error.statusCode == 401) {
                AppDebugLogger.failure(TAG, "syncModule", startedAt, error, "module=$moduleName | auth=expired")
                throw error
            }
            failed.add(moduleName)
            AppDebugLogger.failure(TAG, "syncModule", startedAt, error, "module=$moduleName")
        }
    }

    /**
     * Example: 5 modules with 2 done. While in progress with a module fraction of 0.5, this gives
     * 2.5/5 = 50. When not in progress it gives 2/5 = 40. The default fraction is 0 while in
     * progress and 1 otherwise.
     */
    internal fun createProgress(totalModules: Int, completedModules: Int, currentModule: String, inProgress: Boolean, moduleFraction: Float = if (inProgress) 0f else 1f, currentDetail: String = ""): AppSyncProgress {
        val fraction = moduleFraction.coerceIn(0f, 1f)
        val progress = if (inProgress) (completedModules + fraction) / totalModules else (completedModules.toFloat() / totalModules)
        return AppSyncProgress(totalModules, completedModules, currentModule, inProgress, (progress.coerceIn(0f, 1f) * 100f).roundToInt(), currentDetail)
    }

    /**
     * ("Rapports tous", 1, 40) gives "Rapports tous: 1 telecharge / 40". A total below completed
     * is raised to it, so ("Stock", 3, 2) prints "3 telecharges / 3", and a negative count prints
     * as 0.
     */
    internal fun syncCounter(label: String, completed: Int, total: Int?, singular: String = "telecharge", plural: String = "telecharges"): String {
        val safeCompleted = completed.coerceAtLeast(0)
        val safeTotal = total?.coerceAtLeast(safeCompleted)?.toString() ?: "total en cours"
        return "$label: $safeCompleted ${if (safeCompleted != 1) plural else singular} / $safeTotal"
    }

    /**
     * Example: 3 of 14 steps done with half of the current step gives 3.5/14 = 0.25. The inner
     * clamp stops a step from spilling into the next one.
     */
    internal fun stepProgress(completedSteps: Int, stepFraction: Float, totalSteps: Int): Float {
        return ((completedSteps + stepFraction.coerceIn(0f, 1f)) / totalSteps).coerceIn(0f, 1f)
    }

    /**
     * A known positive total wins: 300 of 1000 rows gives 0.3. Otherwise pages are used, so page 2
     * of 4 gives 0.5. With neither, the result is 0 while more pages remain and 1 when finished.
     */
    internal fun reportListFraction(loadedRows: Int, knownTotalRows: Int?, page: Int, totalPages: Int, hasNextPage: Boolean): Float {
        val safeLoadedRows = loadedRows.coerceAtLeast(0)
        val safeTotal = knownTotalRows?.takeIf { it > 0 }
        return when {
            safeTotal != null -> (safeLoadedRows.toFloat() / safeTotal).coerceIn(0f, 1f)
            totalPages > 1 -> (page.toFloat() / totalPages).coerceIn(0f, 1f)
            hasNextPage -> 0f
            else -> 1f
        }
    }

    internal fun shouldReportCounterProgress(completed: Int, total: Int, every: Int): Boolean {
        // With every = 25 and total = 60 this is true at 1, 25, 50 and 60. Flooring every at 1
        // avoids a modulo by zero.
        return completed == 1 || completed >= total || completed % every.coerceAtLeast(1) == 0
    }

    /**
     * Unknown categories are shown as they are.
     */
    private fun reportSyncCategoryLabel(category: String): String {
        return when (category) {
            "all" -> "tous"
            "isolated" -> "isoles"
            "maintenance" -> "maintenances"
            "intervention" -> "interventions"
            "workOrder" -> "bons de travail"
            "materials" -> "materiel"
            "safetyStudy" -> "etudes securite"
            else -> category
        }
    }

    private companion object {
        private const val TAG = "AppSyncRepository"
        private const val REPORT_SYNC_YEAR_COUNT = 2
        private const val INSTALLATION_LIST_PROGRESS_WEIGHT = 0.05f
        /**
         * For the "all" category, 35% of the step goes to the report list and 65% to sheet
         * details.
         */
        private const val REPORT_LIST_PROGRESS_WEIGHT = 0.35f
        private const val REPORT_PAGE_SIZE = 500
        private const val REPORT_DETAIL_PARALLELISM = 6
        private const val REPORT_DETAIL_PROGRESS_EVERY = 25

        /**
         * "all" comes first in each year, and its downloaded list is reused for that year's sheet
         * warmup.
         */
        private val INSTALLATION_REPORT_SYNC_CATEGORIES = listOf("all", "intervention", "maintenance", "isolated", "safetyStudy", "workOrder", "materials")
    }
}
