/*
 * Holds labor statistics for one year, technicien, folder and category, with a report count, total
 * hours and the matching report items.
 */
package com.solbevan.mobile.domain.model

data class StatisticsLaborDetails(
    val year: Int = 0,
    val technicien: String = "",
    val folder: String = "",
    val category: String = "",
    val categoryLabel: String = "",
    val reportsCount: Int = 0,
    val totalHours: Double = 0.0,
    val reports: List<StatisticsLaborReportItem> = emptyList()
)
