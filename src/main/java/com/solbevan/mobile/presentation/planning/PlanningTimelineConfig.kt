/*
 * Defines the visible time window, calendar mode and header segments for the timeline.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningTimelineConfig(
    val windowStartTs: Long,
    val windowEndTs: Long,
    val mode: PlanningCalendarMode,
    val segments: List<PlanningHeaderSegmentUi>,
)
