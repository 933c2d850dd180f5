/*
 * Wraps the technician cache warm-up as a sync step. TechnicianSync binds the six technician
 * repositories, so the caller supplies only the progress reporter. That reporter is passed on to
 * warmTechnicianCaches.
 */
package com.solbevan.mobile.data.repository

internal suspend fun AppSyncRepository.syncTechnicianCaches(
    maintenanceRepository: TechnicianMaintenanceRepository,
    interventionRepository: TechnicianInterventionRepository,
    workOrderRepository: TechnicianWorkOrderRepository,
    safetyStudyRepository: TechnicianSafetyStudyRepository,
    reminderRepository: TechnicianReminderRepository,
    isolatedReportRepository: TechnicianIsolatedReportRepository,
    reportProgress: (detail: String, fraction: Float) -> Unit
): Boolean {
    // The progress callback is handed on unchanged, so the detail text and fractions reported here
    // come from the warm-up itself.
    warmTechnicianCaches(
        maintenanceRepository = maintenanceRepository,
        interventionRepository = interventionRepository,
        workOrderRepository = workOrderRepository,
        safetyStudyRepository = safetyStudyRepository,
        reminderRepository = reminderRepository,
        isolatedReportRepository = isolatedReportRepository,
        reportProgress = reportProgress
    )
    // The step returns true whatever the caches held, unlike the other module steps, which return
    // false on cached data. Any value warmTechnicianCaches returns is discarded.
    return true
}

/**
 * SyncAllTask's technician step: [syncTechnicianCaches] with the step's progress reporter.
 */
internal fun TechnicianSync(
    repository: AppSyncRepository,
    maintenanceRepository: TechnicianMaintenanceRepository,
    interventionRepository: TechnicianInterventionRepository,
    workOrderRepository: TechnicianWorkOrderRepository,
    safetyStudyRepository: TechnicianSafetyStudyRepository,
    reminderRepository: TechnicianReminderRepository,
    isolatedReportRepository: TechnicianIsolatedReportRepository
): suspend ((String, Float) -> Unit) -> Boolean = {
    repository.syncTechnicianCaches(maintenanceRepository, interventionRepository, workOrderRepository, safetyStudyRepository, reminderRepository, isolatedReportRepository, it)
}
