/*
 * Holds one material row of an installation report; strings default to empty and the three numeric
 * fields default to null.
 */
package com.solbevan.mobile.domain.model

data class InstallationReportMaterialLine(
    val articleNumber: String = "",
    val description: String = "",
    val quantity: Double? = null,
    val unitPrice: Double? = null,
    val totalPrice: Double? = null,
)
