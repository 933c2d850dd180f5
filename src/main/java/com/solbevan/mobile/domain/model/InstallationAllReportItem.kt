/*
 * Immutable report row tied to an installation; every field has a default, so partial data still
 * builds a row.
 */
package com.solbevan.mobile.domain.model

/**
 * Absent ids stay null; text defaults to empty, totalHours to 0.0.
 */
data class InstallationAllReportItem(
    val serviceReportId: Long? = null,
    val folder: String = "",
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val reportCategory: String = "",
    val reportCategoryLabel: String = "",
    val reportType: String = "",
    val totalHours: Double = 0.0,
    val technicien: String = "",
    val installationId: Long? = null,
    val installationCode: String = "",
    val installationName: String = "",
    val installationLabel: String = "",
    val sector: String = "",
    val city: String = "",
    val preview: String = ""
)
