/*
 * Planning summary whose availability defaults to true, plus a message, recent runs and exports.
 */
package com.solbevan.mobile.domain.model

data class PlanningDashboard(
    val available: Boolean = true,
    val message: String = "",
    val lastRuns: List<PlanningRunItem> = emptyList(),
    val exports: List<PlanningExportItem> = emptyList(),
)
