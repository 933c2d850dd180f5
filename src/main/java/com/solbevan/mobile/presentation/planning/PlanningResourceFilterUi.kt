/*
 * Carries one resource filter option with its key, label and checked state.
 */
package com.solbevan.mobile.presentation.planning

data class PlanningResourceFilterUi(
    val key: String,
    val label: String,
    val checked: Boolean,
)
