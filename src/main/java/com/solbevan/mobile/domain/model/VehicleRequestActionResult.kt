/*
 * Outcome of a request action, which may only be queued locally under a local queue id.
 */
package com.solbevan.mobile.domain.model

data class VehicleRequestActionResult(
    val requestId: Long? = null,
    val status: String = "",
    val message: String = "",
    val queuedLocally: Boolean = false,
    val localQueueId: Long? = null
)
