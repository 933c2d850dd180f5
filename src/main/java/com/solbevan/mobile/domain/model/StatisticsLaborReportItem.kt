/*
 * Holds one report's hour figures and builds a single display label from its client and device
 * names.
 */
package com.solbevan.mobile.domain.model

data class StatisticsLaborReportItem(
    val reportId: String = "", val reportDate: String = "", val reportNumero: String = "", val reportType: String = "",
    val clientNom: String = "", val appareilNom: String = "", val sector: String = "", val totalHours: Double = 0.0, val materialsHours: Double = 0.0
) {
    /**
     * Trims both names first, so " Pump " and a blank client yield "Pump", while two blank names
     * yield "-".
     */
    fun clientOrDeviceLabel(): String =
        when { clientNom.trim().isBlank() -> appareilNom.trim().ifBlank { "-" }; appareilNom.trim().isBlank() -> clientNom.trim(); else -> "${clientNom.trim()} / ${appareilNom.trim()}" }
}
