/*
 * Pairs one report's identifying fields with its full sheet detail; every field has a default, so
 * an instance can be built empty and filled in later.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportSheetBatchItem(
    val key: String = "",
    val serviceReportId: Long? = null,
    val folder: String = "",
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val detail: InstallationReportSheetDetail = InstallationReportSheetDetail(),
)
