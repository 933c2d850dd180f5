/*
 * Reports a submission: request id, mail success and error, and whether it was queued locally.
 */
package com.solbevan.mobile.domain.model

data class LeaveRequestSubmissionResult(
    val requestId: Long? = null,
    val mailSent: Boolean = true,
    val mailError: String = "",
    val queuedLocally: Boolean = false,
    val localQueueId: Long? = null
)
