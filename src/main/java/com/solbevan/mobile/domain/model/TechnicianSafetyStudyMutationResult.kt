/*
 * Holds a study mutation's outcome; the defaults mean failure, no message, no study and nothing
 * queued locally.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyMutationResult(
    val ok: Boolean = false,
    val message: String = "",
    val study: TechnicianSafetyStudyDetail? = null,
    val queuedLocally: Boolean = false,
    val localQueueId: Long = 0L
)
