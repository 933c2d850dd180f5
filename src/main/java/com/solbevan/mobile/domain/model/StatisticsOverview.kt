/*
 * Carries overall statistics: report counts and hours for maintenance, intervention, work order,
 * isolated and safety study reports, the main, piquet, night and labor hour totals, a database
 * count, and the StatisticsAccess permissions.
 */
package com.solbevan.mobile.domain.model

/**
 * Every field has a zero or no-argument default, so StatisticsOverview() can be built bare and
 * shows all totals as zero.
 */
data class StatisticsOverview(
    val totalReports: Int = 0,
    val totalMaterials: Double = 0.0,
    val totalMaintenanceReports: Int = 0,
    val totalInterventionReports: Int = 0,
    val totalWorkOrderReports: Int = 0,
    val totalIsolatedReports: Int = 0,
    val totalSafetyStudyReports: Int = 0,
    val totalReportHours: Double = 0.0,
    val totalMaintenanceHours: Double = 0.0,
    val totalInterventionHours: Double = 0.0,
    val totalWorkOrderHours: Double = 0.0,
    val totalIsolatedHours: Double = 0.0,
    val totalSafetyStudyHours: Double = 0.0,
    val totalMainHours: Double = 0.0,
    val totalPiquetHours: Double = 0.0,
    val totalNightHours: Double = 0.0,
    val totalLaborHours: Double = 0.0,
    val totalDatabases: Int = 0,
    val permissions: StatisticsAccess = StatisticsAccess()
)
