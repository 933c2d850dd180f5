/*
 * Holds the outcome of submitting an intervention: a message, sync status details, the updated
 * detail if any, and whether it was queued locally under a queue id. A null syncedToBinsa stays
 * distinct from false.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionSubmitResult(
    val message: String = "",
    val syncedToBinsa: Boolean? = null,
    val binsaSyncStatus: String = "",
    val binsaSyncError: String = "",
    val intervention: TechnicianInterventionDetail? = null,
    val queuedLocally: Boolean = false,
    val localQueueId: Long = 0L
)
