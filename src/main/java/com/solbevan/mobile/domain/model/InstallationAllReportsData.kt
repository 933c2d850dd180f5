/*
 * Bundles filters, report rows and pagination; reportsCount defaults to the list size (three
 * reports give 3) unless passed explicitly.
 */
package com.solbevan.mobile.domain.model

data class InstallationAllReportsData(
    val filters: InstallationAllReportsFilters = InstallationAllReportsFilters(),
    val reports: List<InstallationAllReportItem> = emptyList(),
    val pagination: PaginationInfo = PaginationInfo(),
    val reportsCount: Int = reports.size,
    val totalHours: Double = 0.0,
    val totalMaterials: Int = 0
)
