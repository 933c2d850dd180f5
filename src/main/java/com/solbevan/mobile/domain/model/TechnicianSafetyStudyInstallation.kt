/*
 * Carries an installation's identity, address, apparatus and geolocation fields, all defaulting to
 * empty values, and derives display strings that never come out blank.
 */
package com.solbevan.mobile.domain.model

data class TechnicianSafetyStudyInstallation(
    val id: Long = 0L,
    val code: String = "",
    val name: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val apparatusReference: String = "",
    val apparatusType: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hasGeolocation: Boolean = false,
    val mapsUrl: String = "",
    val mapsSource: String = "",
    val geolocationSource: String = "",
    val geolocationSyncedAt: String = ""
) {
    /**
     * Code and name are joined with " - ", skipping blanks; if both are blank, a positive id is
     * used, else "-". For example, id 7 with blank code and name gives "7".
     */
    val displayName: String
        get() = listOf(code, name)
            .filter { it.isNotBlank() }
            .joinToString(" - ")
            .ifBlank { if (id > 0L) id.toString() else "" }
            .ifBlank { "-" }

    /**
     * Falls back to "-" when postal code and city are both blank.
     */
    val cityLine: String
        get() = listOf(postalCode, city)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "-" }
}
