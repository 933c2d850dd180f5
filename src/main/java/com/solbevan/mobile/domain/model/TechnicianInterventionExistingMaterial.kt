/*
 * Holds one material line, with quantity and prices kept as strings that default to empty.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionExistingMaterial(
    val articleNumber: String = "",
    val articleName: String = "",
    val quantity: String = "",
    val unitPrice: String = "",
    val totalPrice: String = "",
)
