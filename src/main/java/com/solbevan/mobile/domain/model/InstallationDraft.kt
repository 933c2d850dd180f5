/*
 * Holds an installation's fields as a draft; id defaults to null, observationPda, accesBatiment
 * and digicode default to empty, and the rest are required.
 */
package com.solbevan.mobile.domain.model

data class InstallationDraft(
    val id: Long? = null,
    val code: String,
    val name: String,
    val sector: String,
    val address: String,
    val postalCode: String,
    val city: String,
    val accessInfo: String,
    val observationPda: String = "",
    val accesBatiment: String = "",
    val digicode: String = "",
    val personalNote: String
)
