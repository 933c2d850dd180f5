package com.solbevan.mobile.presentation.shared

/**
 * Where navigation to an installation leads: its coordinates, the maps link the server stored, or
 * its address, in that order of preference (InstallationNavigationLauncher).
 */
data class InstallationLocationTarget(
    val title: String,
    val latitude: Double?,
    val longitude: Double?,
    val hasGeolocation: Boolean,
    val mapsUrl: String,
    val address: String,
    val postalCode: String,
    val city: String,
    val mapsSource: String,
    val geolocationSource: String,
    val geolocationSyncedAt: String,
) {
    /**
     * Both coordinates given, within range and not the 0,0 a missing position is often stored as.
     */
    val hasValidCoordinates: Boolean
        get() {
            val lat = latitude ?: return false
            val lon = longitude ?: return false
            return lat in -90.0..90.0 && lon in -180.0..180.0 && !(lat == 0.0 && lon == 0.0)
        }

    /** The stored maps link when it is a web address, otherwise "". */
    val usableMapsUrl: String
        get() = mapsUrl.trim().takeIf { it.startsWith("https://") || it.startsWith("http://") }.orEmpty()

    /** Address, then postal code and city, the blank parts left out: "Rue du Lac 1, 1000 Lausanne". */
    val addressQuery: String
        get() = listOf(address.trim(), listOf(postalCode.trim(), city.trim()).filter { it.isNotBlank() }.joinToString(" "))
            .filter { it.isNotBlank() }
            .joinToString(", ")

    fun isUsable(): Boolean = hasValidCoordinates || usableMapsUrl.isNotBlank() || addressQuery.isNotBlank()

    /** "46.519600, 6.632300", or "" without valid coordinates. */
    fun coordinatesDisplayText(): String =
        if (hasValidCoordinates) "${latitude!!.formatForDisplay()}, ${longitude!!.formatForDisplay()}" else ""
}
