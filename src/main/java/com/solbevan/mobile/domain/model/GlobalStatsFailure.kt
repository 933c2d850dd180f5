/*
 * One failure category with its display label and a count that defaults to zero.
 */
package com.solbevan.mobile.domain.model

data class GlobalStatsFailure(
    val category: String,
    val label: String,
    val count: Int = 0,
)
