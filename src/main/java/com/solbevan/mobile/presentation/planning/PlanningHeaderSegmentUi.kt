/*
 * One labeled timeline header column with its relative weight and time span.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningHeaderSegmentUi(
    val label: String,
    val weight: Float,
    val startTs: Long,
    val endTs: Long
)
