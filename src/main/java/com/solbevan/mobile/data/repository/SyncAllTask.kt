/*
 * Runs a full sync for one user. It fetches the sync manifest, builds the repositories, and builds
 * a list of module tasks chosen by the user's permissions, then runs the tasks in order. The file
 * queue task always comes first, then installations, then the optional modules. Each module's
 * outcome is gathered into the updated, cached and failed name lists that form the result.
 * Progress is reported before, during and after every task.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.data.repository.AppSyncRepository.SyncTask
import com.solbevan.mobile.data.repository.offline.SyncStateRepository
import com.solbevan.mobile.domain.model.AppUser
import com.solbevan.mobile.util.AppDebugLogger
import java.time.Year

internal class SyncAllTask(private val user: AppUser, private val repository: AppSyncRepository, private val onProgress: (AppSyncProgress) -> Unit) {
  suspend operator fun invoke(): AppSyncResult {
    val startedAt = AppDebugLogger.start("AppSyncRepository", "syncAll", "userId=${user.id} | planning=${user.canAccessPlanning()} | demandes=${user.canAccessLeaveRequest() || user.canAccessVehicleRequest()} | stock=${user.canAccessStock()}")
    AppDebugLogger.i("AppSyncRepository", "syncAll skip modules | oneDrive=true | sigma4lifts=true")
    val updated = mutableListOf<String>()
    val cached = mutableListOf<String>()
    val failed = mutableListOf<String>()
    val currentYear = Year.now().value
    // These are the years sent with the manifest request, newest first. For a current year Y the
    // list is [Y, Y-1], but the lower bound is clamped to 2019, so for Y = 2019 the list is just
    // [2019].
    val statsYears = (currentYear downTo (currentYear - 1).coerceAtLeast(2019)).toList()
    val syncStateRepository = SyncStateRepository(repository.appContext)
    // A failing manifest request is logged and turned into null instead of being thrown. The
    // installation and stock tasks receive that null, and the stock task then always fetches,
    // because it has no module version to compare.
    val manifest = runCatching { repository.api.getAppSyncManifest(repository.sessionManager.getAuthToken(), statsYears) }.onFailure { AppDebugLogger.w("AppSyncRepository", "manifest unavailable, falling back to legacy sync | ${AppDebugLogger.describe(it)}", it) }.getOrNull()
    // One installation repository instance is shared by the queue, maintenance, intervention, work
    // order and report repositories and by the installation task.
    val installationRepository = InstallationRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager)
    val maintenanceRepository = TechnicianMaintenanceRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager, installationRepository = installationRepository)
    val safetyStudyRepository = TechnicianSafetyStudyRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager)
    val interventionRepository = TechnicianInterventionRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager, installationRepository = installationRepository)
    val workOrderRepository = TechnicianWorkOrderRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager, installationRepository = installationRepository)
    val reminderRepository = TechnicianReminderRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager)
    val reportRepository = TechnicianIsolatedReportRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager, installationRepository = installationRepository)
    // Both of these are null when the user lacks the matching permission. The queue task receives
    // them as they are, and the matching module tasks are only added under the same checks.
    val leaveRequestRepository = if (user.canAccessLeaveRequest() || user.canAccessVehicleRequest()) LeaveRequestRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager) else null
    val stockRepository = if (user.canAccessStock()) StockRepository(repository.appContext, repository.sessionManager) else null
    // The file queue task is always the first entry, so it runs before any module refresh.
    val tasks = mutableListOf(
      SyncTask("File d'attente", FileQueueSync(repository, user, installationRepository, maintenanceRepository, safetyStudyRepository, interventionRepository, workOrderRepository, leaveRequestRepository, stockRepository))
    )
    // The installation task is given the task list itself, which is still being built at this
    // point.
    tasks += SyncTask("Installations", InstallationSync(manifest, repository, installationRepository, tasks, syncStateRepository, user, currentYear))
    if (user.canAccessPlanning()) tasks += SyncTask("Planning", PlanningSync(repository, PlanningRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager)))
    if (user.canAccessLeaveRequest() || user.canAccessVehicleRequest()) tasks += SyncTask("Demandes", LeaveRequestSync(leaveRequestRepository, user, repository))
    if (user.canAccessStatistics()) tasks += SyncTask("Statistiques", StatisticsSync(repository, StatisticsRepository(context = repository.appContext, api = repository.api, sessionManager = repository.sessionManager), currentYear))
    if (user.canAccessGlobalStats()) tasks += SyncTask("Statistiques globales", GlobalStatsSync(repository, GlobalStatsRepository(repository.appContext, repository.sessionManager), currentYear))
    if (user.canAccessTechnicianMenu()) tasks += SyncTask("Technicien", TechnicianSync(repository, maintenanceRepository, interventionRepository, workOrderRepository, safetyStudyRepository, reminderRepository, reportRepository))
    if (user.canAccessStock()) tasks += SyncTask("Stock", StockSyncTask(stockRepository, manifest, user, syncStateRepository))
    // For task i of n, progress is reported with index i as started, then with intermediate values
    // from the module's callback, whose message text is dropped. It is reported with index i+1 as
    // finished, so the last task ends at n of n.
    tasks.forEachIndexed { index, task ->
      onProgress(repository.createProgress(tasks.size, index, task.moduleName, true))
      // syncModule receives the three shared lists, which are the only source of the module names
      // in the returned result.
      repository.syncModule(task.moduleName, updated, cached, failed) {
        // Runs the module's own sync, forwarding its progress
        task.block { _, progress ->
          onProgress(repository.createProgress(tasks.size, index, task.moduleName, true, progress))
        }
      }
      onProgress(repository.createProgress(tasks.size, index + 1, task.moduleName, false))
    }
    // Logs the size of each list before returning.
    return AppSyncResult(updated, cached, failed).also { AppDebugLogger.success("AppSyncRepository", "syncAll", startedAt, "updated=${it.updatedModules.size} | cached=${it.cachedModules.size} | failed=${it.failedModules.size}") }
  }
}
