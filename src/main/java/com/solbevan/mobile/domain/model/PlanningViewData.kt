/*
 * Immutable planning calendar state: an availability flag with message, an optional timestamp
 * range, calendar rows and events.
 */
package com.solbevan.mobile.domain.model

data class PlanningViewData(
    val available: Boolean = true,
    val message: String = "",
    val dateFromTs: Long? = null,
    val dateToTs: Long? = null,
    val rows: List<PlanningCalendarRow> = emptyList(),
    val events: List<PlanningCalendarEvent> = emptyList()
)
