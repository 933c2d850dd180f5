/*
 * Immutable record of a statistics report's identifiers, date and resolution, all kept as text.
 */
package com.solbevan.mobile.domain.model

data class StatisticsReportSheet(
    val reportId: String = "",
    val reportNumero: String = "",
    val reportDate: String = "",
    val resolution: String = ""
)
