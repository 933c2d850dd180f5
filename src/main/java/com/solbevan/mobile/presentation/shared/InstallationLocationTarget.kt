package com.solbevan.mobile.presentation.shared

/**
 * Where navigation to an installation leads: its coordinates when they are valid, else its maps
 * URL, else a free-text address search.
 */
data class InstallationLocationTarget(
    val title: String = "",
    val latitude: Double? = null,
    val longitude: Double? = null,
    val hasGeolocation: Boolean = false,
    val mapsUrl: String = "",
    val address: String = "",
    val postalCode: String = "",
    val city: String = "",
    val mapsSource: String = "",
    val geolocationSource: String = "",
    val geolocationSyncedAt: String = "",
) {
    /** Both coordinates present, in range, and not the 0,0 placeholder. */
    val hasValidCoordinates: Boolean
        get() {
            val lat = latitude ?: return false
            val lng = longitude ?: return false
            return lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)
        }

    /** The stored maps URL, kept only when it is a web link. */
    val usableMapsUrl: String
        get() = mapsUrl.trim().takeIf { it.startsWith("http://") || it.startsWith("https://") }.orEmpty()

    /** Address, postal code and city, non-blank parts only. */
    val addressQuery: String
        get() = listOf(address, listOf(postalCode, city).filter { it.isNotBlank() }.joinToString(" "))
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .joinToString(", ")

    fun isUsable(): Boolean = hasValidCoordinates || usableMapsUrl.isNotBlank() || addressQuery.isNotBlank()
}
