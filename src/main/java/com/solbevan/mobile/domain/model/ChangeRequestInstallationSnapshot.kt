/*
 * Holds an installation's descriptive fields as plain strings, each defaulting to empty, and
 * formats some of them into a single address line.
 */
package com.solbevan.mobile.domain.model

data class ChangeRequestInstallationSnapshot(
    val code: String = "",
    val name: String = "",
    val sector: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val accessInfo: String = "",
    val observationPda: String = "",
    val accesBatiment: String = "",
    val digicode: String = ""
) {
    /**
     * Trims each part and drops blank ones, so address "1 Rue A", postal code "75001" and a blank
     * city give "1 Rue A, 75001".
     */
    fun fullAddress(): String = listOf(address.trim(), listOf(postalCode.trim(), city.trim()).filter { it.isNotBlank() }.joinToString(" "))
        .filter { it.isNotBlank() }
        .joinToString(", ")
}
