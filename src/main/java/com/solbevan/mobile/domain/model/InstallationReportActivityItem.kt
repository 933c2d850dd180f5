/*
 * Holds one report's summary values and its material lines; every field defaults, so it can be
 * built without arguments.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportActivityItem(
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val technician: String = "",
    val folder: String = "",
    val hours: Double = 0.0,
    val materialsLabel: String = "",
    val resolution: String = "",
    val materialLines: List<InstallationReportMaterialLine> = emptyList(),
)
