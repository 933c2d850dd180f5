/*
 * Holds an installation record and builds its label and address text from the stored fields.
 */
package com.solbevan.mobile.domain.model

data class TechnicalDataInstallation(
    val id: Long = 0,
    val code: String = "",
    val name: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = ""
) {
    /**
     * If code and name are both blank, the label falls back to the id when positive, else empty.
     */
    val displayName: String
        get() = listOf(code, name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { id.takeIf { value -> value > 0 }?.toString().orEmpty() }

    /**
     * Postal code and city join with a space, then follow the address after a comma; blank parts
     * are skipped.
     */
    val displayAddress: String
        get() = listOf(
            address,
            listOf(postalCode, city).filter { it.isNotBlank() }.joinToString(" ")
        )
            .filter { it.isNotBlank() }
            .joinToString(", ")
}
