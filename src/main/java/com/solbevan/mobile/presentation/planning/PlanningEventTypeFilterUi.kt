/*
 * One filter toggle: its type, checked state, and whether matching events exist.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningEventTypeFilterUi(
    val type: PlanningEventFilterType,
    val checked: Boolean,
    val hasEvents: Boolean
)
