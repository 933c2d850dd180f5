/*
 * Holds one report row: raw report fields next to preformatted display strings, with
 * installationId, sector and city optional through their defaults.
 */
package com.solbevan.mobile.presentation.home

/**
 * As a data class, equality and copy cover every field, including the label strings.
 */
data class InstallationAllReportListItem(
    val folder: String,
    val reportId: String,
    val reportNumero: String,
    val reportDate: String,
    val reportCategory: String,
    val reportCategoryLabel: String,
    val reportType: String,
    val totalHours: Double,
    val technicien: String,
    val installationId: Long? = null,
    val deviceLabel: String,
    val installationLabel: String,
    val sector: String = "",
    val city: String = "",
    val preview: String,
    val dateLabel: String,
    val referenceLabel: String,
    val hoursLabel: String,
    val dateSortKey: Long
)
