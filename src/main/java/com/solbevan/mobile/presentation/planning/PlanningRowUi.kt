/*
 * Describes one planning row with its label, color strings, events and lane count.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningRowUi(
    val key: String,
    val label: String,
    val backgroundColor: String,
    val textColor: String,
    val events: List<PlanningEventUi>,
    val laneCount: Int,
)
