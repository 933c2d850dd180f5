/*
 * A keyed calendar row with a label and optional colour strings.
 */
package com.solbevan.mobile.domain.model

data class PlanningCalendarRow(
    val key: String,
    val label: String,
    val backgroundColor: String = "",
    val textColor: String = "",
)
