/*
 * Reports how a work order submission ended, including Binsa sync status and any local queueing.
 */
package com.solbevan.mobile.domain.model

/**
 * The defaults describe a result with no sync state and nothing queued.
 */
data class TechnicianWorkOrderSubmitResult(
    val message: String = "",
    val syncedToBinsa: Boolean? = null,
    val binsaSyncStatus: String = "",
    val binsaSyncError: String = "",
    val workOrder: TechnicianWorkOrderDetail? = null,
    val queuedLocally: Boolean = false,
    val localQueueId: Long? = null
)
