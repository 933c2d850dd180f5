/*
 * Holds a material line whose quantity and prices are all kept as text.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderMaterialItem(
    val articleNumber: String = "",
    val articleName: String = "",
    val quantity: String = "",
    val unitPrice: String = "",
    val totalPrice: String = ""
) {
    val displayName: String
        get() = when {
            // When both are non-blank they are joined with a dash, so "A12" and "Pipe" give "A12 -
            // Pipe".
            articleNumber.isNotBlank() && articleName.isNotBlank() -> "$articleNumber - $articleName"
            articleName.isNotBlank() -> articleName
            articleNumber.isNotBlank() -> articleNumber
            else -> "Materiel"
        }
}
