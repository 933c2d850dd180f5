/*
 * Holds one installation record for a technician intervention, with every field defaulting to
 * blank, zero or null, so a partly filled record can still be built. It derives display labels
 * from those fields and can copy itself into a MaintenanceInstallation.
 */
package com.solbevan.mobile.domain.model

data class TechnicianInterventionInstallation(
    val id: Long = 0,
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
    val geolocationSyncedAt: String = "",
) {
    /**
     * Uses apparatusNumber when it has any non-whitespace text and falls back to code otherwise.
     */
    val displayCode: String
        get() = apparatusNumber.ifBlank { code }

    val displayName: String
        get() = when {
            // For example, "A12" and "Pump" give "A12 - Pump"; if both are blank, the result is
            // "-".
            displayCode.isNotBlank() && name.isNotBlank() -> "$displayCode - $name"
            displayCode.isNotBlank() -> displayCode
            name.isNotBlank() -> name
            else -> "-"
        }

    /**
     * Blank parts are dropped before joining: "75001" with a blank city gives "75001", and both
     * blank gives "-".
     */
    val cityLine: String
        get() = listOf(postalCode, city)
            .filter(String::isNotBlank)
            .joinToString(" ")
            .ifBlank { "-" }

    /**
     * The code field receives displayCode. apparatusNumber, binsaApparatusCode and sourceRecordKey
     * are not passed on.
     */
    fun toMaintenanceInstallation(): MaintenanceInstallation {
        return MaintenanceInstallation(
            id = id,
            code = displayCode,
            name = name,
            sector = sector,
            address = address,
            postalCode = postalCode,
            city = city,
            accessInfo = accessInfo,
            observationPda = observationPda,
            accesBatiment = accesBatiment,
            digicode = digicode,
            note = note,
            latitude = latitude,
            longitude = longitude,
            hasGeolocation = hasGeolocation,
            mapsUrl = mapsUrl,
            mapsSource = mapsSource,
            geolocationSource = geolocationSource,
            geolocationSyncedAt = geolocationSyncedAt,
        )
    }
}
