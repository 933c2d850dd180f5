/*
 * Sums up a batch submit: counts, per-installation entries, and whether it was queued locally
 * under an id.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceBatchSubmitResult(
    val message: String = "",
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val results: List<MaintenanceBatchResultEntry> = emptyList(),
    val queuedLocally: Boolean = false,
    val localQueueId: Long = 0L,
)
