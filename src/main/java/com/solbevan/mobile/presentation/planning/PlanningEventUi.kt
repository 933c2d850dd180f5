/*
 * A timed planning event with its lane index, kind flags and string colors.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningEventUi(
    val id: String,
    val label: String,
    val startTs: Long,
    val endTs: Long,
    val lane: Int,
    val isUnavailability: Boolean,
    val isAssignment: Boolean,
    val backgroundColor: String,
    val textColor: String
)
