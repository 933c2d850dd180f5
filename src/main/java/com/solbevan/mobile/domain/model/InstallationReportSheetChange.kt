/*
 * Carries the same identifying fields as the batch item, plus version and update-time strings, but
 * no sheet detail.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportSheetChange(
    val key: String = "",
    val serviceReportId: Long? = null,
    val folder: String = "",
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val version: String = "",
    val updatedAt: String = "",
)
