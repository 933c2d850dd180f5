/*
 * Adapts pending-queue replay into a sync step. FileQueueSync captures the user and the per-module
 * repositories, then returns a suspend function that takes a progress reporter and forwards
 * everything to AppSyncRepository.replayPendingQueues. The leave and stock repositories may be
 * null and are passed through as given.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.AppUser

/**
 * SyncAllTask's queue step: [replayPendingQueuesTask] with the step's progress reporter.
 */
internal fun FileQueueSync(
    repository: AppSyncRepository,
    user: AppUser,
    installationsRepository: InstallationRepository,
    technicianMaintenanceRepository: TechnicianMaintenanceRepository,
    technicianSafetyStudyRepository: TechnicianSafetyStudyRepository,
    technicianInterventionRepository: TechnicianInterventionRepository,
    technicianWorkOrderRepository: TechnicianWorkOrderRepository,
    leaveRepository: LeaveRequestRepository?,
    stockRepository: StockRepository?
): suspend ((String, Float) -> Unit) -> Boolean = {
    replayPendingQueuesTask(repository, user, installationsRepository, technicianMaintenanceRepository, technicianSafetyStudyRepository,
        technicianInterventionRepository, technicianWorkOrderRepository, leaveRepository, stockRepository, it)
}

private suspend fun replayPendingQueuesTask(
    repository: AppSyncRepository,
    user: AppUser,
    installationsRepository: InstallationRepository,
    technicianMaintenanceRepository: TechnicianMaintenanceRepository,
    technicianSafetyStudyRepository: TechnicianSafetyStudyRepository,
    technicianInterventionRepository: TechnicianInterventionRepository,
    technicianWorkOrderRepository: TechnicianWorkOrderRepository,
    leaveRepository: LeaveRequestRepository?,
    stockRepository: StockRepository?,
    reportProgress: (String, Float) -> Unit
): Boolean {
    // Detail text and fraction are relayed as they are, so the progress scale is whatever
    // replayPendingQueues reports.
    repository.replayPendingQueues(
        user,
        installationsRepository,
        technicianMaintenanceRepository,
        technicianSafetyStudyRepository,
        technicianInterventionRepository,
        technicianWorkOrderRepository,
        leaveRepository,
        stockRepository,
    ) { detail, progress -> reportProgress(detail, progress) }
    // Success is reported whenever the replay returns; an exception from replayPendingQueues
    // propagates to the caller instead of becoming false.
    return true
}
