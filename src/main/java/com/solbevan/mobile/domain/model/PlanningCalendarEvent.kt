/*
 * One calendar entry from startTs to endTs, with two kind flags that default to false, a row key
 * and colour strings.
 */
package com.solbevan.mobile.domain.model

data class PlanningCalendarEvent(
    val id: String,
    val label: String,
    val typeLabel: String = "",
    val startTs: Long,
    val endTs: Long,
    val isUnavailability: Boolean = false,
    val isAssignment: Boolean = false,
    val rowKey: String = "",
    val rowLabel: String = "",
    val backgroundColor: String = "",
    val textColor: String = "",
)
