/*
 * Describes one intervention contact for an installation; every field defaults to zero or an empty
 * string.
 */
package com.solbevan.mobile.domain.model

data class InstallationInterventionContact(
    val rank: Int = 0,
    val role: String = "",
    val technicianName: String = "",
    val technicianCode: String = "",
    val phone: String = "",
    val email: String = "",
    val guardZoneCode: String = "",
    val sourceMode: String = ""
)
