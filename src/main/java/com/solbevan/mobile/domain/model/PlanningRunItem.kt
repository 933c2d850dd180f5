/*
 * One run's id, status, start and finish times and message, each a string defaulting to empty.
 */
package com.solbevan.mobile.domain.model

data class PlanningRunItem(
    val runId: String = "",
    val status: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val message: String = "",
)
