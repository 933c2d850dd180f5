/*
 * Holds the option lists for filtering all installation reports; each list defaults to empty when
 * not supplied.
 */
package com.solbevan.mobile.domain.model

data class InstallationAllReportsFilters(
    val technicians: List<String> = emptyList(),
    val categories: List<InstallationAllReportsCategoryOption> = emptyList(),
    val installations: List<InstallationAllReportsInstallationOption> = emptyList(),
    val sectors: List<String> = emptyList(),
    val cities: List<String> = emptyList()
)
