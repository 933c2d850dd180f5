/*
 * Immutable view of one change request: its type, target installation, status, creation and review
 * times, reviewer remarks, and snapshots of current versus requested installation data. reviewedAt
 * is the only nullable field.
 */
package com.solbevan.mobile.domain.model

data class MyChangeRequestItem(
    val requestId: Long,
    val requestType: String,
    val targetInstallationCode: String,
    val summary: String,
    val status: String,
    val createdAt: Long,
    val reviewedAt: Long?,
    val adminComment: String,
    val reviewerFullName: String,
    val currentInstallation: ChangeRequestInstallationSnapshot = ChangeRequestInstallationSnapshot(),
    val requestedChanges: RequestedInstallationChanges = RequestedInstallationChanges()
) {
    /**
     * Matching trims and uppercases first, so " pending" yields "En attente"; an unknown status is
     * returned unchanged, and a blank one becomes "-".
     */
    fun statusLabelFr(): String = when (status.trim().uppercase()) {
        "PENDING" -> "En attente"
        "APPROVED" -> "Approuvee"
        "REJECTED" -> "Refusee"
        else -> status.ifBlank { "-" }
    }
}
