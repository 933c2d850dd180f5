/*
 * Outcome of submitting a change: request id, status, auto-approval, target installation,
 * local-queue details, and binsa sync fields that default to null or empty.
 */
package com.solbevan.mobile.domain.model

data class ChangeSubmissionResult(
    val requestId: Long,
    val status: String,
    val autoApproved: Boolean,
    val targetInstallationId: Long?,
    val queuedLocally: Boolean = false,
    val localQueueId: Long? = null,
    val binsaSyncSuccess: Boolean? = null,
    val binsaSyncStatus: String = "",
    val binsaSyncServerAutonomous: Boolean? = null,
    val binsaSyncLiveWrite: Boolean? = null
)
