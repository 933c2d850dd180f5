/*
 * Refreshes leave and vehicle request data only for the modules the user may access, reporting
 * progress after each fetched module. The number of granted rights sets the fraction, so a user
 * with both rights sees 0, then 0.5, then 1.
 */
package com.solbevan.mobile.data.repository

import com.solbevan.mobile.domain.model.AppUser

// Returns true only when none of the fetched request data came from the cache.
internal suspend fun AppSyncRepository.syncLeaveAndVehicleRequests(
    leaveRequestRepository: LeaveRequestRepository?,
    user: AppUser,
    reportProgress: (detail: String, fraction: Float) -> Unit
): Boolean {
    // This throws IllegalArgumentException when no repository is given, even for a user with
    // neither right.
    val repository = requireNotNull(leaveRequestRepository)
    // With neither right, coerceAtLeast(1) keeps the total from being zero. Only the 0-of-1 report
    // is sent, and true is returned.
    val totalSteps = listOf(
        user.canAccessLeaveRequest(),
        user.canAccessVehicleRequest()
    ).count { it }.coerceAtLeast(1)
    reportProgress(syncCounter(label = "Demandes", completed = 0, total = totalSteps), 0f)
    var allSynced = true
    var step = 0
    if (user.canAccessLeaveRequest()) {
        // The fetch is evaluated before the && so it always runs. One cached result makes the
        // whole step false.
        allSynced = !repository.getModuleData().fromCache && allSynced
        step += 1
        reportProgress(syncCounter("Demandes conges", step, totalSteps), step / totalSteps.toFloat())
    }
    if (user.canAccessVehicleRequest()) {
        allSynced = !repository.getVehicleModuleData().fromCache && allSynced
        step += 1
        reportProgress(syncCounter("Demandes vehicules", step, totalSteps), step / totalSteps.toFloat())
    }
    return allSynced
}

/**
 * SyncAllTask's step for this module, with the step's progress reporter.
 */
internal fun LeaveRequestSync(leaveRequestRepository: LeaveRequestRepository?, user: AppUser, repository: AppSyncRepository): suspend ((String, Float) -> Unit) -> Boolean =
    { repository.syncLeaveAndVehicleRequests(leaveRequestRepository, user, it) }
