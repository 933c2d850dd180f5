/*
 * Carries the technician choices for filtering movements, empty by default.
 */
package com.solbevan.mobile.domain.model

data class StockMovementFilterOptions(
    val technicians: List<StockFilterOption> = emptyList()
)
