/*
 * Immutable per-installation plan combining visit targets, progress counts and the per-visit date
 * entries.
 */
package com.solbevan.mobile.domain.model

/**
 * Both optional visit indexes default to null rather than zero.
 */
data class InstallationMaintenanceTheoreticalPlan(
    val installationId: Long = 0L,
    val installationCode: String = "",
    val referenceYear: Int = 0,
    val visitsTarget: Int = 0,
    val dueVisitsTarget: Int = 0,
    val contractVisitsTarget: Int = 0,
    val firstDueVisitIndex: Int? = null,
    val visitsTargetAdjusted: Boolean = false,
    val doneCount: Int = 0,
    val nextVisitIndex: Int? = null,
    val dates: List<InstallationMaintenanceTheoreticalDate> = emptyList()
)
