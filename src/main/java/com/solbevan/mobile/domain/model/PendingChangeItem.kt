/*
 * Pairs a pending change request's metadata with a snapshot of the current installation and the
 * requested changes; both default to empty instances.
 */
package com.solbevan.mobile.domain.model

data class PendingChangeItem(
    val requestId: Long,
    val requesterName: String,
    val requestType: String,
    val targetInstallationCode: String,
    val summary: String,
    val createdAt: Long,
    val currentInstallation: ChangeRequestInstallationSnapshot = ChangeRequestInstallationSnapshot(),
    val requestedChanges: RequestedInstallationChanges = RequestedInstallationChanges(),
)
