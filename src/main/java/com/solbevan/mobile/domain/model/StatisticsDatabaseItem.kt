/*
 * Holds one statistics row for a technicien and folder: report counts and hours split by report
 * type, a materials figure, and main, piquet, night and total hours.
 */
package com.solbevan.mobile.domain.model

/**
 * Every property defaults to an empty string or zero, so an instance can be built with no
 * arguments.
 */
data class StatisticsDatabaseItem(
    val technicien: String = "",
    val folder: String = "",
    val reports: Int = 0,
    val materials: Double = 0.0,
    val maintenanceReports: Int = 0,
    val interventionReports: Int = 0,
    val workOrderReports: Int = 0,
    val isolatedReports: Int = 0,
    val safetyStudyReports: Int = 0,
    val reportHours: Double = 0.0,
    val maintenanceHours: Double = 0.0,
    val interventionHours: Double = 0.0,
    val workOrderHours: Double = 0.0,
    val isolatedHours: Double = 0.0,
    val safetyStudyHours: Double = 0.0,
    val mainHours: Double = 0.0,
    val piquetHours: Double = 0.0,
    val nightHours: Double = 0.0,
    val totalHours: Double = 0.0
)
