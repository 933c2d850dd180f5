/*
 * Holds one run's id, status, start and finish times, summary and log, all kept as plain strings
 * that default to empty.
 */
package com.solbevan.mobile.domain.model

data class MaintenanceRunItem(
    val runId: String = "",
    val status: String = "",
    val startedAt: String = "",
    val finishedAt: String = "",
    val summary: String = "",
    val log: String = "",
)
