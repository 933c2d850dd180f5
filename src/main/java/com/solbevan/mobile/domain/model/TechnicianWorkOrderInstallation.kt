/*
 * Holds one installation's identity, address and geolocation fields, all with defaults, and
 * computes display strings from them on each read; each derived text falls back to "-" when its
 * parts are blank.
 */
package com.solbevan.mobile.domain.model

data class TechnicianWorkOrderInstallation(
    val id: Long = 0L,
    val code: String = "",
    val apparatusNumber: String = "",
    val binsaApparatusCode: String = "",
    val sourceRecordKey: String = "",
    val name: String = "",
    val sector: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val accessInfo: String = "",
    val accesBatiment: String = "",
    val digicode: String = "",
    val observationPda: String = "",
    val note: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hasGeolocation: Boolean = false,
    val mapsUrl: String = "",
    val mapsSource: String = "",
    val geolocationSource: String = "",
    val geolocationSyncedAt: String = ""
) {
    /**
     * Uses code only when apparatusNumber is blank or whitespace-only.
     */
    val displayCode: String
        get() = apparatusNumber.ifBlank { code }

    val displayName: String
        get() = when {
            // For example, displayCode "A12" and name "Pump" give "A12 - Pump".
            displayCode.isNotBlank() && name.isNotBlank() -> "$displayCode - $name"
            displayCode.isNotBlank() -> displayCode
            name.isNotBlank() -> name
            else -> "-"
        }

    val cityLine: String
        get() = listOf(postalCode, city)
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "-" }

    /**
     * Drops the "-" placeholder that cityLine returns, so an address with no postal code or city
     * stays plain rather than ending in ", -".
     */
    val fullAddress: String
        get() = listOf(address, cityLine)
            .filter { it.isNotBlank() && it != "-" }
            .joinToString(", ")
            .ifBlank { "-" }
}
